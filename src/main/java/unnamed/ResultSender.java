/*
 * Feeds a callback result back into a script runner. It resets the runner, sets the stored index
 * and the result as its first int, and runs it again; the scope is ignored.
 */
package unnamed;

public final class ResultSender implements ResultCallback {
    private ScriptRunner listener;
    private int id;
    
    public ResultSender(ScriptRunner runner, int index) {
        this.listener = runner;
        this.id = index;
    }

    public final void onResult(int result, Object scope) {
        listener.reset();
        listener.params.index = id;
        listener.params.ints[0] = result;
        listener.run();
    }

}

package unnamed;

public final class ResultSender implements ResultCallback {
    private ScriptRunner listener;
    private int id;
    
    public ResultSender(ScriptRunner browser, int reqidx) {
        this.listener = browser;
        this.id = reqidx;
    }

    public final void onResult(int result, Object scope) {
        listener.reset();
        listener.params.index = id;
        listener.params.ints[0] = result;
        listener.run();
    }

}

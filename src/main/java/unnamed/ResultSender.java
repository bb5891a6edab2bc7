package unnamed;

public final class ResultSender implements ResultCallback {
    private FormProcessor listener;
    private int id;
    
    public ResultSender(FormProcessor browser, int reqidx) {
        this.listener = browser;
        this.id = reqidx;
    }

    public final void onResult(int result, Object scope) {
        listener.prepare();
        listener.request.index = id;
        listener.request.values[0] = result;
        listener.run();
    }

}

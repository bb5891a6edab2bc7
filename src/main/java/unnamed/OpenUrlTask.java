package unnamed;

public final class OpenUrlTask implements Runnable {
    public BrowserController controller;
    public String url;
    public String title;
    
    public OpenUrlTask(BrowserController controller, String url, String title) {
        this.controller = controller;
        this.url = url;
        this.title = title;
    }
    
    /**
     * Runs on its own thread and polls every 50 ms until the view is ready.
     */
    public final void run() {
        while(!BaseView.instance.isReady()) {
            try {
                Thread.sleep(50);
            } catch(Exception e) {
            }
        }
        
        if(!controller.isOpen()) {
            controller.open();
        }
        
        if(!StringUtils.startsWith(url, "http")) {
            url = "http://" + url;
        }
        
        controller.navigate(title, url, 1, null);
    }
}

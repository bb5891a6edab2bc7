package unnamed;

public final class OpenUrlTask implements Runnable {
    public BrowserController account;
    public String url;
    public String jid;
    
    public OpenUrlTask(BrowserController chat, String s, String f) {
        this.account = chat;
        this.url = s;
        this.jid = f;
    }
    
    public final void run() {
        while(!BaseView.instance.isReady()) {
            try {
                Thread.sleep(50);
            } catch(Exception e) {
            }
        }
        
        if(!account.connection.isOpen()) {
            account.connection.open();
        }
        
        if(!StringUtils.startsWith(url, "http")) {
            url = "http://" + url;
        }
        
        account.navigate(jid, url, 1, null);
    }
}

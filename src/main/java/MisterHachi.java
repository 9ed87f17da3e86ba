import javax.microedition.midlet.MIDlet;

public class MisterHachi extends MIDlet {
    static MisterHachi app;
    static GameEngine gameLoop;
    
    private static Thread loopThread;

    public void pauseApp() {
        GameEngine.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        GameEngine.startDisplay();
    }

    public void initApp() {
        // GameEngine's constructor reads app, so it must be set before the engine is created.
        app = this;
        
        gameLoop = new GameEngine();
        loopThread = new Thread(gameLoop);
        loopThread.start();
    }
}

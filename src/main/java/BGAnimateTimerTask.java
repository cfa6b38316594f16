import java.util.TimerTask;

/**
 * Timer task that drives the canvas animation loop.
 */
public class BGAnimateTimerTask extends TimerTask{
    private BGAnimationCanvas canvas;
    int keyCode;
    boolean repeatKey = false;
    
    public BGAnimateTimerTask( BGAnimationCanvas c) {
        canvas = c;
    }

    // Run timer produces the effect, and loops the animation.
    public final void run() {
        canvas.repaint();
        // While repeatKey is set, every tick resends keyCode, so a held key repeats at the timer
        // rate.
        if(repeatKey){
            canvas.keyPressed(keyCode);
        }
    }
}

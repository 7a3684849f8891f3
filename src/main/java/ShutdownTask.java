/*
 * Timer task that, when it fires, stops its owner quietly unless the owner is already ready.
 */
import java.util.TimerTask;

final class ShutdownTask extends TimerTask {
    
    private final PacketReceiver owner;
    
    ShutdownTask(PacketReceiver owner) {
        this.owner = owner;
    }
    
    public final void run() {
        if (!owner.ready) {
            owner.stopQuietly();
        }
    }
    
}

/**
 * Stand-in for the SMS billing SDK's listener base class, which can't be had here. It sends
 * nothing and never reports a payment: the game's purchase check stays unpaid.
 */
public abstract class BaseListener implements Runnable {
    public boolean smsDisabled;

    public boolean isReady() {
        return !this.smsDisabled;
    }

    /**
     * The real SDK sends the payment SMS on its own thread and later calls onPaid; this stand-in's
     * thread only reports an update, so the payment never completes.
     */
    public void send(String number, String text) {
        new Thread(this).start();
    }

    public void run() {
        this.onUpdate();
    }

    public abstract void onUpdate();

    public abstract void onPaid();
}

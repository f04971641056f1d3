/**
 * Performs one post on the thread that runs it. If connector.post throws, the exception goes to
 * the listener's showError. Otherwise the response, decoded with the default charset or null if
 * there was none, goes to showSuccess. With a null listener the outcome is dropped.
 */
public final class SendTask implements Runnable {
    private String url;
    private byte[] body;
    private Nsin listener;
    private final MessageSender connector;

    public SendTask(MessageSender connector, String url, byte[] body, Nsin listener) {
        this.connector = connector;
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    public final void run() {
        byte[] response = null;

        try {
            response = this.connector.post(this.url, this.body);
        } catch (Exception exception) {
            if (this.listener != null) {
                this.listener.showError(exception);
            }

            return;
        }

        if (this.listener != null) {
            String result = response == null ? null : new String(response);
            this.listener.showSuccess(result);
        }

    }
}

/*
 * Callback with one method for success and one for an error that carries an aan value.
 */
package unnamed;

public interface ResultCallback {
    public void onSuccess();
    public void onError(aan error);
}

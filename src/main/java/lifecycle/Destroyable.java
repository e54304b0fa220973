package lifecycle;

/**
 * An object registered with BaseActivity.addListener, told when that activity is destroyed.
 */
public interface Destroyable {
    /**
     * The activity is going away; nothing tied to it should be used after this.
     */
    void onDestroy();
}

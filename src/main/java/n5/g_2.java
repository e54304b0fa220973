package n5;

/**
 * A type named by the library fragments (j3, app.prefs.PreferenceCodec); no member of it is used.
 */
public interface g_2 {
}

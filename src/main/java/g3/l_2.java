package g3;

/**
 * A type named by the library fragments (j3, app.prefs.PreferenceCodec); no member of it is used.
 */
public interface l_2 {
}

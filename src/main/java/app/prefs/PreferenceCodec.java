/*
 * Declares how one preference value type is read, written and defaulted.
 */
package app.prefs;

public interface PreferenceCodec
{
    Object readFrom(n5.g_2 source, A4.f_2 type);

    Object writeTo(Object value, n5.f_2 target, A4.f_2 type);

    Object getDefaultValue();
}

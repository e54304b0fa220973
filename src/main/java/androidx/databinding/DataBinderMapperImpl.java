package androidx.databinding;

/**
 * Loaded by DataBindingUtil under this name: merges the app's mapper (and, through its
 * dependencies, the library's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * The generated mapper loader creates this by name through its no-argument constructor.
   */
  DataBinderMapperImpl() {
    addMapper(new com.pelvinia.srimadbhagavadgita.DataBinderMapperImpl());
  }
}

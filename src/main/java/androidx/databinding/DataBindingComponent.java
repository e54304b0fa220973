package androidx.databinding;

/**
 * The data binding compiler generates this interface with a getter per binding-adapter class.
 * The app has no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}

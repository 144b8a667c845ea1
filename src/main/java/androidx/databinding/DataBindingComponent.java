package androidx.databinding;

/**
 * The binding component interface the Android Gradle plugin generates; the layouts of this app
 * use no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}

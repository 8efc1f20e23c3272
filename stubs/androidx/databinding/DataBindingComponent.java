// Stand-in for the interface that Android's data-binding compiler generates for each app (it is in
// no served artifact). It holds one getter per binding-adapter class with instance methods; the app
// and the served base adapters have none, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}

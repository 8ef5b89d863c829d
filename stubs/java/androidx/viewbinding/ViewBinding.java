// Stand-in for androidx.viewbinding.ViewBinding (no registry here serves androidx.viewbinding):
// only the member that the generated bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}

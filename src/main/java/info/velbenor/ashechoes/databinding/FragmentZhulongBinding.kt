/*
 * Inflates fragment_zhulong and returns its root together with its WebView and delete button, each
 * found by id once at inflate time.
 */
package info.velbenor.ashechoes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import info.velbenor.ashechoes.R

/**
 * fragment_zhulong.xml 的视图绑定，与 view binding 生成的类同形。
 */
class FragmentZhulongBinding private constructor(
    val root: View,
    val webviewzl: WebView,
    val deleteButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentZhulongBinding {
            // Inflates with attach false and adds the view by hand only when asked, so a null
            // parent simply skips attaching; the !! on each lookup fails at once if the layout
            // lacks either id.
            val root = inflater.inflate(R.layout.fragment_zhulong, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return FragmentZhulongBinding(root, root.findViewById(R.id.webviewzl)!!, root.findViewById(R.id.deleteButton)!!)
        }
    }
}

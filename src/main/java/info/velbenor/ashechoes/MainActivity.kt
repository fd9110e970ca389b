/*
 * Hosts one screen with a fragment container that the two bottom buttons switch between the web
 * tab (HomeFragment) and the import tab (ZhuLongFragment). Its companion holds the shared recorder
 * and string get/set helpers over the private "data" preferences. Those helpers reach preferences
 * through instance, so they work only after some onCreate has run.
 */
package info.velbenor.ashechoes

import android.content.Context
import android.os.Bundle
import android.os.StrictMode
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import info.velbenor.ashechoes.ui.PayloadRecorder
import info.velbenor.ashechoes.ui.home.HomeFragment
import info.velbenor.ashechoes.ui.zhulong.ZhuLongFragment

class MainActivity : FragmentActivity() {

    companion object {
        // 两个WebView共用的JS接口 "recorder"
        val recorder = PayloadRecorder()

        var instance: MainActivity? = null

        /**
         * Throws if no onCreate has run yet, because instance is still null.
         */
        private fun data() = instance!!.getSharedPreferences("data", Context.MODE_PRIVATE)

        // 读取本地保存的数据，不存在时为""
        fun getData(key: String): String? = data().getString(key, "")

        fun setData(key: String, value: String) {
            data().edit().putString(key, value).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // 页面、对话框和定时任务都在主线程里请求网络
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        setContentView(R.layout.activity_main)
        // Runs only on a fresh start; after recreation the fragment manager restores whichever tab
        // was showing, and a replace here would discard it.
        if (savedInstanceState == null) {
            show(HomeFragment())
        }
        findViewById<Button>(R.id.homeButton)!!.setOnClickListener { show(HomeFragment()) }
        findViewById<Button>(R.id.zhulongButton)!!.setOnClickListener { show(ZhuLongFragment()) }
    }

    private fun show(fragment: Fragment) {
        // Each tap replaces the current fragment with a new one without adding to the back stack,
        // so Back leaves the activity instead of returning to the previous tab.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}

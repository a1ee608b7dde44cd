/*
 * Shows a web login page in a WebView that is held to one origin, with a status line above it that
 * clears the last synced token and reloads when tapped. When the page at "/" or "/index.html"
 * finishes loading, it reads a token from the page's sessionStorage and passes it to sync. sync
 * posts the token on a single background thread and fetches a profile JSON. Back on the UI thread
 * the profile is saved through ProfileStore and, if the launching intent asked for it, a
 * LocalVpnService connection is started. A generation counter raised on every page start, a busy
 * flag and the last synced token keep stale or repeated results from being applied.
 */
package cn.elteren.radar

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

class RadarWebActivity:Activity(){
    companion object{const val EXTRA_URL="radar_url"}
    private val worker=Executors.newSingleThreadExecutor(); private lateinit var web:WebView; private lateinit var notice:TextView
    /**
     * synced is the last token whose profile was saved, and null lets the next load sync again.
     * generation counts page starts. busy blocks a second sync while one is still running.
     */
    private var synced:String?=null; private var generation=0; private var busy=false; private var connectAfter=false
    private fun allowed(url:String)=WebNavigation.allowed(url,"https://radar.example")
    override fun onCreate(state:Bundle?){
        super.onCreate(state)
        // A saved state takes priority over the intent extra, so after a connect has cleared the
        // flag, recreating the activity does not connect again.
        connectAfter=state?.getBoolean("connect") ?: intent.getBooleanExtra("connect_after_login",false)
        val initial=intent.getStringExtra(EXTRA_URL).orEmpty()
        // An empty or off-origin starting URL closes the activity before any view is built, which
        // leaves web uninitialized.
        if(!allowed(initial)){finish();return}
        notice=TextView(this).apply{setTextColor(Color.WHITE);setBackgroundColor(Color.rgb(8,23,36));setPadding(16,16,16,16);text="战术地图 · 请在网页内登录";setOnClickListener{synced=null;web.reload()}}
        web=WebView(this).apply{
            settings.javaScriptEnabled=true;settings.domStorageEnabled=true;settings.allowFileAccess=false;settings.allowContentAccess=false;settings.mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW;settings.cacheMode=WebSettings.LOAD_NO_CACHE
            webViewClient=object:WebViewClient(){
                // Returning true cancels the navigation, and the notice text is set only in that
                // blocked branch.
                override fun shouldOverrideUrlLoading(view:WebView,request:WebResourceRequest)=if(allowed(request.url.toString())) false else true.also{notice.text="已阻止离开雷达服务器"}
                // Requests to other hosts get an empty response instead of being loaded
                override fun shouldInterceptRequest(view:WebView,request:WebResourceRequest)= if(allowed(request.url.toString())) null else WebResourceResponse("text/plain","UTF-8",ByteArrayInputStream(ByteArray(0)))
                // Each new page start makes older pending token reads and syncs stale, because
                // they compare against the generation they captured.
                override fun onPageStarted(view:WebView,url:String,icon:Bitmap?){generation++}
                override fun onReceivedSslError(view:WebView,handler:SslErrorHandler,error:SslError){handler.cancel();notice.text="服务器证书验证失败，请检查部署配置"}
                override fun onReceivedError(view:WebView,request:WebResourceRequest,error:WebResourceError){if(request.isForMainFrame)notice.text="雷达服务器连接失败 · 点此重试"}
                override fun onReceivedHttpError(view:WebView,request:WebResourceRequest,response:WebResourceResponse){if(request.isForMainFrame)notice.text="服务返回 ${response.statusCode} · 点此重试"}
                override fun onPageFinished(view:WebView,url:String){
                    // page is captured before the asynchronous script call. evaluateJavascript
                    // returns JSON text, so JSONTokener unquotes a string result, and a JSON null
                    // yields no String and therefore no sync.
                    if(!allowed(url)||Uri.parse(url).path !in listOf("/","/index.html"))return; val page=generation
                    // The page keeps its login token in sessionStorage; sync once per page load
                    view.evaluateJavascript("sessionStorage.getItem('radar_token')"){raw->val token=runCatching{JSONTokener(raw).nextValue() as? String}.getOrNull();if(page==generation&&token!=null&&token!=synced&&!busy)sync(token,page)}
                }
            }
        }
        setContentView(LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;addView(notice,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));addView(web,LinearLayout.LayoutParams(MATCH_PARENT,0,1f))})
        // restoreState returns null when nothing can be restored, and in that case the initial URL
        // is loaded instead.
        if(state==null||web.restoreState(state)==null)web.loadUrl(initial)
    }
    private fun sync(token:String,page:Int){
        busy=true;worker.execute{
            val result=runCatching{
                // The token is sent in a header, so line breaks are rejected and its length must
                // be 16 to 512 characters. Any failure becomes the failure of result.
                require(token.length in 16..512&&'\n' !in token&&'\r' !in token)
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                val c=(URL("https://radar.example/api/mobile/profile").openConnection() as HttpURLConnection).apply{connectTimeout=8000;readTimeout=8000;instanceFollowRedirects=false;requestMethod="POST";doOutput=true;setRequestProperty("Content-Type","application/json");setRequestProperty("Authorization","Bearer $token")}
                try{
                    val body=JSONObject().put("client_version",BuildConfig.VERSION_CODE).toString().toByteArray()
                    c.setFixedLengthStreamingMode(body.size);c.outputStream.use{it.write(body)}
                    check(c.responseCode==200){"节点配置返回 ${c.responseCode}，请检查服务器升级 · 点此重试"}
                    // Response body is capped at 32 KiB
                    val response=c.inputStream.use{input->ByteArrayOutputStream().also{out->val b=ByteArray(4096);while(true){val n=input.read(b);if(n<0)break;require(out.size()+n<=32*1024);out.write(b,0,n)}}.toString("UTF-8")}
                    val profile=JSONObject(response).getJSONObject("profile").toString()
                    // The profile text is returned only if it parses with the expected public URL
                    // and a client generation of at least 34.
                    val parsed=CloudProfile.parse(profile);require(parsed.publicUrl=="https://radar.example"&&parsed.clientGeneration>=34);profile
                }finally{c.disconnect()}
            }
            runOnUiThread{
                // busy is cleared before the staleness checks, so a later page load can still
                // start a new sync.
                busy=false;if(isDestroyed||generation!=page)return@runOnUiThread
                if(!allowed(web.url.orEmpty()))return@runOnUiThread
                result.onSuccess{profile->
                    runCatching{
                        val parsed=ProfileStore(this).save(profile)
                        if(connectAfter&&!LocalVpnService.active){
                            // A non-null prepare result means the user has not yet granted VPN
                            // consent, so the check throws and its message is shown.
                            check(VpnService.prepare(this)==null){"请返回首页启动并允许系统 VPN 授权"}
                            // first throws when no node id matches the extra, and the error is
                            // shown through the onFailure below.
                            val node=parsed.nodes.first{it.id==intent.getStringExtra("node_id")}
                            // The relay token is passed as both the username and the password.
                            startForegroundService(Intent(this,LocalVpnService::class.java).setAction(LocalVpnService.ACTION_CONNECT).putExtra(LocalVpnService.EXTRA_HOST,node.host).putExtra(LocalVpnService.EXTRA_PORT,node.port).putExtra(LocalVpnService.EXTRA_USERNAME,parsed.relayToken).putExtra(LocalVpnService.EXTRA_PASSWORD,parsed.relayToken).putExtra(LocalVpnService.EXTRA_DNS,intent.getStringExtra("dns") ?: "223.5.5.5"))
                            connectAfter=false
                        }
                        // synced is set only after a successful save, so a failed attempt can
                        // retry with the same token.
                        synced=token;notice.text="战术地图 · 网页登录成功"
                    }.onFailure{notice.text=it.message ?: "节点配置保存失败 · 点此重试"}
                }.onFailure{notice.text=it.message ?: "节点配置获取失败 · 点此重试"}
            }
        }
    }
    /**
     * The connect flag is saved under the "connect" key that onCreate reads.
     */
    override fun onSaveInstanceState(outState:Bundle){super.onSaveInstanceState(outState);outState.putBoolean("connect",connectAfter);web.saveState(outState)}
    /**
     * Back closes the activity instead of moving through the WebView history.
     */
    @Deprecated("Deprecated in Java") override fun onBackPressed(){finish()}
    /**
     * shutdownNow interrupts a sync that is still running. web may be uninitialized if onCreate
     * returned early.
     */
    override fun onDestroy(){worker.shutdownNow();if(::web.isInitialized){web.stopLoading();web.destroy()};super.onDestroy()}
}

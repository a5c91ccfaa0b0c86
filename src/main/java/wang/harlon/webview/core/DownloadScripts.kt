package wang.harlon.webview.core

/** Page hooks injected after each load when downloads are allowed; both talk to `__kmpDownloadNative`. */
object DownloadScripts {
    /** Tells the native side the `download` name of a clicked link before the download starts. */
    const val DOWNLOAD_NAME_HOOK_JS = """(function(){if(window.__kmpDlName)return;window.__kmpDlName=1;
document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[download]');
if(a)__kmpDownloadNative.setFileName(a.href,a.getAttribute('download')||'');},true);})();"""

    /**
     * Defines `__kmpDlRead(url, name)`, which reads a blob:/data: URL and hands it to the native side as
     * a base64 data: URL, and sends such URLs opened with window.open there instead of a new window.
     */
    const val WINDOW_OPEN_DOWNLOAD_HOOK_JS = """(function(){if(window.__kmpDlRead)return;
window.__kmpDlRead=function(u,n){fetch(u).then(function(r){return r.blob()}).then(function(b){
var f=new FileReader();f.onload=function(){__kmpDownloadNative.saveDataUrl(f.result,n)};f.readAsDataURL(b)})};
var o=window.open;window.open=function(u){var s=String(u||'');
if(/^(blob|data):/i.test(s)){__kmpDlRead(s,'');return null}return o.apply(window,arguments)};})();"""
}

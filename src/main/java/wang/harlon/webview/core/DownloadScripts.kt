package wang.harlon.webview.core

object DownloadScripts {
    /** Reports a clicked link's `download` name. */
    const val DOWNLOAD_NAME_HOOK_JS = """(function(){if(window.__kmpDlName)return;window.__kmpDlName=1;
document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[download]');
if(a)__kmpDownloadNative.setFileName(a.href,a.getAttribute('download')||'');},true);})();"""

    /** `__kmpDlRead` hands a blob:/data: URL's bytes back as a data: URL; window.open of one goes there too. */
    const val WINDOW_OPEN_DOWNLOAD_HOOK_JS = """(function(){if(window.__kmpDlRead)return;
window.__kmpDlRead=function(u,n){fetch(u).then(function(r){return r.blob()}).then(function(b){
var f=new FileReader();f.onload=function(){__kmpDownloadNative.saveDataUrl(f.result,n)};f.readAsDataURL(b)})};
var o=window.open;window.open=function(u){var s=String(u||'');
if(/^(blob|data):/i.test(s)){__kmpDlRead(s,'');return null}return o.apply(window,arguments)};})();"""
}

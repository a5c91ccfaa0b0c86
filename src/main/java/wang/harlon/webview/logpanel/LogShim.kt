package wang.harlon.webview.logpanel

/** Forwards console calls and uncaught errors/rejections as JSON to `window[channel].postMessage`, once per page. */
internal fun buildLogShim(channel: String): String = """(function(){if(window.__kmpLogShim)return;
window.__kmpLogShim=1;var c=window['$channel'];
function send(o){try{c.postMessage(JSON.stringify(o))}catch(e){}}
function str(a){try{return typeof a==='string'?a:a instanceof Error?(a.stack||String(a)):(JSON.stringify(a)||String(a))}catch(e){return String(a)}}
['log','info','warn','error','debug'].forEach(function(l){var o=console[l];
console[l]=function(){send({kind:'console',level:l,args:[].map.call(arguments,str)});return o.apply(console,arguments)}});
addEventListener('error',function(e){send({kind:'error',message:e.message,src:e.filename,line:e.lineno,col:e.colno,stack:e.error&&e.error.stack})});
addEventListener('unhandledrejection',function(e){var r=e.reason;send({kind:'rejection',message:str(r),stack:r&&r.stack})});})();"""

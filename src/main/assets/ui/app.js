// The page's side of the LoraNative bridge: each call gets a fresh id and a Promise of its reply.
(function () {
  var pending = {}, next = 0;
  window.__nativeReply = function (id, result, error) {
    var call = pending[id];
    if (!call) return;
    delete pending[id];
    if (error) call.reject(new Error(error)); else call.resolve(result);
  };
  window.__nativeEvent = function (id, event) {
    var call = pending[id];
    if (call && call.onEvent) call.onEvent(event);
    LoraNative.streamAck(id);
  };
  window.loraInvoke = function (command, body, onEvent) {
    var id = 'call-' + (++next);
    return new Promise(function (resolve, reject) {
      pending[id] = {resolve: resolve, reject: reject, onEvent: onEvent};
      LoraNative.invoke(id, command, JSON.stringify(body || {}));
    });
  };
})();

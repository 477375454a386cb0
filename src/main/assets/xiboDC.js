// Data connector helper: runs a connector's script (a library file) for its data set and lets it
// tell the player that new data for a widget is ready.
var xiboDC = {
    dataSetId: null,
    start: function (js, dataSetId) {
        xiboDC.dataSetId = dataSetId;
        var script = document.createElement('script');
        script.src = js;
        document.head.appendChild(script);
    },
    notifyHost: function (widgetId) {
        if (window.Android) {
            window.Android.notifyHost(String(widgetId));
        }
    }
};

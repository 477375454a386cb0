// Data connector helper: lets a connector's script tell the player that new data for a widget is ready.
var xiboDC = {
    notifyHost: function (widgetId) {
        if (window.Android) {
            window.Android.notifyHost(String(widgetId));
        }
    }
};

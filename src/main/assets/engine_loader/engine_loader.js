// Engine loader, written for this project from its caller (the app's own was not shipped): GameRuntimeActivity
// injects it into a game's page and calls engineLoader.setBaseURL(<game dir>/engine/); it then loads the engine the
// page names in <html data-engine="ID">, from <base>ID/engine.js.
var engineLoader = {
    setBaseURL: function (url) {
        this.baseURL = url;
        var id = document.documentElement.getAttribute('data-engine');
        if (id) {
            var script = document.createElement('script');
            script.src = url + id + '/engine.js';
            document.head.appendChild(script);
        }
    }
};

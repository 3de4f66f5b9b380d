// Stand-in game engine E1 (server replacement data, not a real engine): hands the page's onEngineReady an engine
// that shows the given words one a tap.
onEngineReady({
    start: function (view, words) {
        var i = 0;
        view.textContent = words[0];
        view.onclick = function () { view.textContent = words[++i % words.length]; };
    }
});

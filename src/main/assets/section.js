// Loaded after every section page's content (utils/Web.kt). Hands image and table taps to the
// app's JavaScriptListener, which the page reaches as `app`.
document.addEventListener('click', function (event) {
    var target = event.target;
    var image = target.closest('img');
    if (image) {
        app.onImageClicked(image.getAttribute('src'));
        return;
    }
    var table = target.closest('table');
    if (table) {
        var caption = table.querySelector('caption');
        app.onTableClicked(table.outerHTML, caption ? caption.textContent.trim() : table.getAttribute('data-name'));
    }
});

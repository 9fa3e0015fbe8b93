/*
 * Script of the control page that WebGuiPrototype renders. The page talks to the app only by
 * navigating to http://peigdirective?... URLs, which the app's WebViewClient hands to
 * processControlUrl; page fragments (search results, downloads) are fetched from the same host.
 */
var PEIG_DIRECTIVE = 'http://peigdirective';
// WebGuiPrototype.setFileJs puts the catalog's lookup address here; the name is appended.
var CATALOG = 'CATALOG_ADDRESS';

function callPeig(url) {
    window.location.href = url;
}

function byId(id) {
    return document.getElementById(id);
}

function show(element, visible) {
    if (element) {
        element.classList.toggle('hidden', !visible);
    }
}

/* A text answer for the app. processControlUrl decodes the query value once and then decodes
   textresult again, so it is encoded twice. */
function sendTextResult(text) {
    callPeig(PEIG_DIRECTIVE + '?textresult=' + encodeURIComponent(encodeURIComponent(text)));
}

/* The TEXT button: the name in settings, text dialogs. */
function sendText() {
    sendTextResult(byId('peig-text-input').value);
}

/* Address bar: typing searches bookmarks, history and workspace apps. Away from the main screen
   the app first switches to it, keeping the typed text (websearch). */
function openSearch(event) {
    var input = event.target;
    if (!byId('main-search')) {
        callPeig(PEIG_DIRECTIVE + '?websearch=' + encodeURIComponent(input.value)
            + '&position=' + input.value.length);
        return;
    }
    showSearch(input.value);
}

function showSearch(text) {
    var results = byId('main-search');
    if (text === '') {
        show(results, false);
        show(byId('main-normal'), true);
        return;
    }
    var xhr = new XMLHttpRequest();
    xhr.open('GET', 'peig-search?q=' + encodeURIComponent(text));
    xhr.onload = function () {
        results.innerHTML = xhr.responseText;
        show(results, true);
        show(byId('main-normal'), false);
    };
    xhr.send();
}

/* Enter opens the typed address, a matching bookmark or app, or a web search. */
function openPage(event) {
    if (event.key === 'Enter' || event.keyCode === 13) {
        callPeig(PEIG_DIRECTIVE + '?search=' + encodeURIComponent(event.target.value));
    }
}

function clearSearch() {
    var input = byId('peig-search');
    input.value = '';
    input.focus();
    if (byId('main-search')) {
        showSearch('');
    }
}

/* Settings: page N shows panel settings-page-N (page 2, this PEIG, also shows its language and
   confirmation panels); on a narrow screen the panel replaces the menu. Page -1 is back: from an
   open panel to the menu, else to the last page (lastUrl, URL-encoded or "null") or home. The
   second argument of pages 1 and 2 (whether there is a camera) is not needed here. */
function showSettings(page, lastUrl) {
    var panels = document.querySelectorAll('.settings-right');
    var menu = byId('settings-left');
    var narrow = window.innerWidth < 768;
    if (page === -1) {
        if (narrow && menu.classList.contains('hidden')) {
            panels.forEach(function (panel) { show(panel, false); });
            show(menu, true);
        } else if (lastUrl && lastUrl !== 'null') {
            callPeig('https://load?' + decodeURIComponent(lastUrl.replace(/\+/g, ' ')));
        } else {
            callPeig(PEIG_DIRECTIVE + '?command=MAIN');
        }
        return;
    }
    var ids = page === 2 ? ['settings-page-2', 'settings-page-3', 'settings-page-5'] : ['settings-page-' + page];
    panels.forEach(function (panel) { show(panel, ids.indexOf(panel.id) > -1); });
    show(menu, !narrow);
}

/* Favorites: the first eight show; the rest are starred-div. */
function showStarredAll() {
    document.querySelectorAll('.starred-div').forEach(function (item) { show(item, true); });
    show(byId('starred-all-button'), false);
    show(byId('starred-hide-button'), true);
}

function hideStarredAll() {
    document.querySelectorAll('.starred-div').forEach(function (item) { show(item, false); });
    show(byId('starred-all-button'), true);
    show(byId('starred-hide-button'), false);
}

/* Shows or hides the remove buttons of the favorites. */
function toggleStarredConfig() {
    document.querySelectorAll('.starred-item__options').forEach(function (options) {
        options.classList.toggle('hidden');
    });
}

/* The app has been told (BROWSER_BOOKMARK), which stars the page; the star shows it at once. */
function bookmark() {
    var use = document.querySelector('#bookmark use');
    if (use) {
        use.setAttribute('xlink:href', 'sprite.svg#icon-star-full');
    }
}

/* A picture or digit was tapped: one more dot in the code box (at most 10, as the app draws it)
   until the app renders the board again. */
function changePin() {
    var box = byId('pin-box');
    if (box && box.children.length < 10) {
        box.appendChild(document.createElement('span'));
    }
}

/* Downloads screen: reloads the list every second while it is shown. */
function downloadRefresh() {
    var list = byId('downloads');
    if (!list) {
        return;
    }
    var xhr = new XMLHttpRequest();
    xhr.open('GET', 'peig-download');
    xhr.onload = function () {
        list.innerHTML = xhr.responseText;
    };
    xhr.send();
    setTimeout(downloadRefresh, 1000);
}

/* Join a workspace: looks the name up in the catalog, which answers a JSON list of
   {"name": ..., "url": ...}; without an answer, a name with a dot is offered as the address. */
function checkWorkspace() {
    var name = byId('workspace-input').value.trim();
    if (name === '') {
        return;
    }
    var xhr = new XMLHttpRequest();
    xhr.open('GET', CATALOG + encodeURIComponent(name));
    xhr.onload = function () {
        var found = [];
        try {
            found = [].concat(JSON.parse(xhr.responseText));
        } catch (e) {
            // no list: nothing found
        }
        showWorkspaces(name, found);
    };
    xhr.onerror = function () {
        showWorkspaces(name, []);
    };
    xhr.send();
}

function showWorkspaces(name, found) {
    var hints = byId('workspace-hints');
    hints.innerHTML = '';
    if (found.length === 0 && name.indexOf('.') > -1) {
        found = [{ name: name, url: name }];
    }
    if (found.length === 0) {
        hints.textContent = 'Workspace not found';
        return;
    }
    found.forEach(function (workspace) {
        var link = document.createElement('a');
        link.href = '#';
        link.textContent = workspace.name || workspace.url;
        link.onclick = function () {
            pickWorkspace(workspace.url);
            return false;
        };
        hints.appendChild(link);
    });
}

/* The picked address waits in the input; Proceed (confirmWorkspace) sends it. */
function pickWorkspace(address) {
    byId('workspace-input').value = address;
    byId('workspace-hints').innerHTML = '';
    show(byId('check-workspace'), false);
    show(byId('workspace-confirm'), true);
    show(byId('workspace-cancel'), true);
}

function confirmWorkspace() {
    sendTextResult(byId('workspace-input').value);
}

/* After a switch to the main screen (websearch) the typed text is searched again. */
(function () {
    var input = byId('peig-search');
    if (input && input.getAttribute('data-search') && byId('main-search')) {
        input.focus();
        showSearch(input.value);
    }
})();

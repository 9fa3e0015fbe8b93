/* Android: the soft keyboard covers the lower half of the screen while an input has focus. */
function fixFocus(input, event) {
    document.body.classList.add('keyboard-open');
    setTimeout(function () {
        input.scrollIntoView({ block: 'center' });
    }, 300);
}

function fixBlur(event) {
    document.body.classList.remove('keyboard-open');
}

// Handlers of the preference page's media selects.

// Shows the compression select in the colour of the chosen option ("As stored" is marked).
function onMediaCompressionSelected() {
  var select = document.getElementById('up_media_compression');
  select.style.color = select.options[select.selectedIndex].style.color;
}

// A new medium: the compression choice is shown again for it.
function onMediaTypeSelected(fromUser) {
  if (fromUser) {
    onMediaCompressionSelected();
  }
}

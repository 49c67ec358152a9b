// The open language's labels: each Korean text the page shows maps to its translation; Korean
// stays where a label is missing.
var L=JSON.parse(CardGame.strings());
document.documentElement.lang=CardGame.language();
function t(k){return L[k]||k}

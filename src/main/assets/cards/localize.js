// The open language's labels; Korean stays where one is missing.
var L=JSON.parse(CardGame.strings());
document.documentElement.lang=CardGame.language();
function t(k){return L[k]||k}

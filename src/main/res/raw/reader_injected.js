// Page script put in place of the page's JAVASCRIPT placeholder.
// updatePurchaseStatus(status): status 4 means the question's set is purchased; the purchased
// part of the page is shown then, otherwise the unpurchased part (the buy message) is shown.
window.updatePurchaseStatus = function (status) {
    var purchased = (status == 4);
    var purchasedPart = document.getElementById('purchased');
    var unpurchasedPart = document.getElementById('unpurchased');
    if (purchasedPart) {
        purchasedPart.style.display = purchased ? 'block' : 'none';
    }
    if (unpurchasedPart) {
        unpurchasedPart.style.display = purchased ? 'none' : 'block';
    }
};

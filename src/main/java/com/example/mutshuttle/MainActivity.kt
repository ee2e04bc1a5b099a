package com.example.mutshuttle

/**
 * Public top-level constant readable across the package; the trailing slash keeps relative paths
 * resolving under the site root.
 */
const val HOME_URL = "https://mini-project.example/"

/** ปิด overlay ที่เปิดอยู่ (AI chat, modal/offcanvas, Swal) คืน true ถ้าปิดได้ */
private const val CLOSE_OVERLAY_SCRIPT = """(function () {
  try {
    var chat = document.getElementById('aiChatPanel');
    if (chat && getComputedStyle(chat).display !== 'none' && window.toggleAiChat) {
      toggleAiChat(false); return true;
    }
    var open = document.querySelector('.modal.show, .offcanvas.show');
    if (open && window.bootstrap) {
      var C = open.classList.contains('modal') ? bootstrap.Modal : bootstrap.Offcanvas;
      var inst = C.getInstance(open);
      if (inst) { inst.hide(); return true; }
    }
    if (window.Swal && Swal.isVisible()) { Swal.close(); return true; }
  } catch (e) {}
  return false;
})();"""

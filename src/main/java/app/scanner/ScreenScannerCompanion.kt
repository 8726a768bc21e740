package app.scanner

/** ScreenScanner's companion; it holds no members. */
class ScreenScannerCompanion

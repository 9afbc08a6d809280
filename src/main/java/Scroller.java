/**
 * Text scroller held by every screen; no member of it is used yet.
 */
class Scroller {
}

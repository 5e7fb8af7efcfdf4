package obdetro.cordova.obdetro;

/**
 * A point of a segment held by PathContainer.getLines; nothing reads its members yet.
 */
public class iPoint {
}

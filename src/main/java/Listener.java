/**
 * Declares no methods, so it serves only as a marker type for implementing classes.
 */
public abstract interface Listener
{
}

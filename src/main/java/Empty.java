/**
 * Declares a public class with an empty body and no declared members.
 */
public class Empty {}

package toolkit.store;

/** An object plus its raw XML fragment. */
public record WithFragment(Object object, byte[] fragmentXml) {}

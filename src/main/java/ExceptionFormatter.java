/**
 * Builds a short label from a throwable: its class name without the package, plus ':' and the
 * message when there is one, so an IOException with message x gives IOException:x.
 */
public final class ExceptionFormatter {

    public static String describeThrowable(Throwable throwable) {
        String name;
        int lastIndexOf;
        if ((lastIndexOf = (name = throwable.getClass().getName()).lastIndexOf('.', Integer.MAX_VALUE)) >= 0) {
            name = name.substring(lastIndexOf + 1);
        }
        if (throwable.getMessage() != null) {
            name = name + ":" + throwable.getMessage();
        }
        return name;
    }
}

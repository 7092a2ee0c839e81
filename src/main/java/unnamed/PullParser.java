package unnamed;

import java.io.IOException;

public interface PullParser {

    public abstract void setProperty(int i, String s, String s1) throws NestedException;

    public abstract Object getFeature(String s);

    public abstract int getAttributeCount();

    public abstract String getAttributeName(int i);

    public abstract String getAttributeValue(int i);

    public abstract int getAttributeType(int i);

    public abstract int getDepth();

    public abstract String getNamespace();

    public abstract String getName();

    public abstract String getNamespacePrefix(int i);

    public abstract String getNamespaceUri(int i);

    public abstract String getPrefix();

    public abstract int getEventType();

    public abstract int next() throws IOException, NestedException;

    public abstract boolean isEmptyElementTag() throws NestedException;

    public abstract String getText();

    public abstract String getNamespaceAt(int i);

    public static final String EVENT_NAMES[] = {
        "START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT", "CDSECT", "ENTITY_REF", "IGNORABLE_WHITESPACE", "PROCESSING_INSTRUCTION", "COMMENT", 
        "DOCDECL"
    };
}

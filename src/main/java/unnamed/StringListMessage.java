/*
 * Lite protocol message with a name and a repeated item list, plus a presence bitField; the
 * framework reaches it through dispatch, and the static block registers its shared default
 * instance.
 */
package unnamed;

public final class StringListMessage extends LiteMessage<StringListMessage, StringListBuilder> implements MessageLike {
    public static final StringListMessage DEFAULT_INSTANCE;
    public int bitField;
    public String name;
    public ProtoList<StringListItem> items;

    public StringListMessage() {
        this.name = "";
        // The items start as the shared empty list, and the name starts as an empty string rather
        // than null.
        this.items = (ProtoList<StringListItem>) (ProtoList) ProtoArrayList.EMPTY;
    }
    
    // Answers the operation selected by i; unsupported operations yield null.
    @Override
    public final Object dispatch(int i, Object obj, Object obj2) {
         // Codes are shifted down by one: case 2 builds schema info naming StringListItem, case 3
         // makes a message and case 4 makes a builder.
         switch (i - 1) {
             case 0:
                 return (byte) 1;
             case 2:
                 Object[] objArr = new Object[]{"", "", "", StringListItem.class};
                 return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objArr);
             case 3:
                 return new StringListMessage();
             case 4:
                 return new StringListBuilder();
             case 5:
                 return DEFAULT_INSTANCE;
         }
         return null;
      }
      static {
          StringListMessage defaultInstance = new StringListMessage();
          DEFAULT_INSTANCE = defaultInstance;
          LiteMessage.defaultInstances.put(StringListMessage.class, defaultInstance);
      }
}

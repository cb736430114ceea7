/*
 * Lite protocol message for settings: a repeated entry list, a priority, a label, a channel config
 * and several flags, with presence bits kept in bitField. The framework drives it through
 * dispatch, which supplies schema info, new instances, builders and the default instance. The
 * static block registers the default instance with LiteMessage before newBuilder can use it.
 */
package unnamed;

import java.util.List;

public final class SettingsMessage extends LiteMessage<SettingsMessage, SettingsBuilderInner> implements MessageLike {
   public static final SettingsMessage DEFAULT_INSTANCE;
   public int bitField;
   public ProtoList<SettingsEntry> entries;
   public int priority;
   public String label;
   public ChannelConfig config;
   public boolean enabled;
   public boolean verbose;
   public boolean unusedFlag;
   public boolean cached;

   /**
    * The label starts empty, and entries start as the shared immutable empty list, which setEntry
    * copies before its first write.
    */
   public SettingsMessage() {
      this.label = "";
      this.entries = (ProtoList<SettingsEntry>) (ProtoList) ProtoArrayList.EMPTY;
   }

   public final boolean hasPriority() {
      // Bit 1 marks the priority as set, bit 8 the config and bit 0x40 the cached flag; the plain
      // getters read their fields without checking these bits.
      return (this.bitField & 1) != 0;
   }

   public final int getPriority() {
      return this.priority;
   }

   public final String getLabel() {
      return this.label;
   }

   public final List<SettingsEntry> getEntries() {
      return this.entries;
   }
   
   public final SettingsEntry getEntry(int i) {
	   return this.entries.get(i);
   }
   
   public static void setEntry(SettingsMessage settings, int index, SettingsEntry entry) {
	  // Calling getClass makes a null entry fail with NullPointerException before the list is
	  // touched.
	  entry.getClass();
      ProtoList<SettingsEntry> list;
      // Copy the list before writing if it is not mutable.
      if (!((AbstractProtoList) (list = settings.entries)).mutable) {
    	  settings.entries = LiteMessage.mutableCopy(list);
      }
      settings.entries.set(index, entry);
   }
   
   public final int getEntryCount() {
      return this.entries.size();
   }

   public final boolean hasConfig() {
      return (this.bitField & 8) != 0;
   }

   public final ChannelConfig getConfig() {
      // An absent config reads as ChannelConfig's default instance, so this getter never returns
      // null.
      return this.config == null ? ChannelConfig.DEFAULT_INSTANCE : this.config;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isVerbose() {
      return this.verbose;
   }

   public final boolean hasCached() {
      return (this.bitField & 0x40) != 0;
   }

   public final boolean isCached() {
      return this.cached;
   }

    // Answers the operation selected by i; unsupported operations yield null.
    @Override
    public final Object dispatch(int i, Object obj, Object obj2) {
       // Operation codes are shifted down by one: code 1 returns 1, code 3 returns the schema,
       // code 4 a new message, code 5 a new builder and code 6 the default instance; code 2 and
       // all others return null.
       switch (i - 1) {
           case 0:
               return (byte) 1;
           case 2:
               Object[] objArr = new Object[]{"", "", "", "", SettingsEntry.class, "", "", "", "", ""};
               return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objArr);
           case 3:
               return new SettingsMessage();
           case 4:
               return new SettingsBuilderInner(null);
           case 5:
               return DEFAULT_INSTANCE;
       }
       return null;
    }
    static {
       SettingsMessage defaultInstance = new SettingsMessage();
       DEFAULT_INSTANCE = defaultInstance;
       LiteMessage.defaultInstances.put(SettingsMessage.class, defaultInstance);
    }

    public static SettingsBuilderInner newBuilder() {
		return (SettingsBuilderInner) DEFAULT_INSTANCE.createBuilder();
	}
}

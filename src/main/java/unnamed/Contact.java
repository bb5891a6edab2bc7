/*
 * Models one entry in the friends list whose behaviour depends on the raw value in object slot 0:
 * a ChatRoom, a PendingRequest, a FriendEntry, or nothing, which leaves a plain contact with an
 * account, id, name and status. Most getters test that type first. Room entries defer to the
 * room's settings and state, and the others read their own stored slots. save and writeEntry write
 * a record that load reads back property by property. compareTo sets the list order, and
 * isVisibleIn decides whether the entry shows under a given filter.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class Contact extends ListItem {
	
	public Contact() {
		super(FriendsList.getInstance());
		super.setAttribute("imageWidth", Buddy.getIconSize());
	}
	
	public Contact(InputStream in) {
		super(FriendsList.getInstance());
		load(in);
	}
	
	public final boolean isAuthorized() {
		return data.getFlag((byte) 2);
	}
	
	public final void setAuthorized(boolean on, boolean notifyGroup) {
		data.put((byte) 2, on);
		super.setAuthorized(on, notifyGroup);
	}
	
	public final byte getVisibilityLevel() {
		return 3;
	}
	
	public final byte getAccessLevel() {
		return 2;
	}
	
	/**
	 * A room's alias comes from its settings text 5; otherwise it is string slot 2, which
	 * readProperty fills from property 2.
	 */
	public final String getAlias() {
		final Object o = getRawValue();
		if(o instanceof ChatRoom) {
			return ((ChatRoom) o).settings.getText((byte)5);
		}
		return getString((byte) 2);
	}
	
	/**
	 * Rooms follow their online state and FriendEntry values always count as available. Any other
	 * entry is available when byte slot 1, the status that getPresenceIcon also reads and that
	 * property 3 restores, is non-zero.
	 */
	public final boolean isAvailable() {
		final Object data = getRawValue();
		if(data instanceof ChatRoom) {
			return ((ChatRoom) data).isOnline();
			
		} else if(data instanceof FriendEntry) {
			return true;
			
		} else if(getByte((byte) 1) != 0) {
			return true;			
		}
		return false;
	}	
	
	/**
	 * Names of 20 characters or fewer, and empty or null ones, come back unchanged. A 25-character
	 * name becomes its first 20 characters plus "...", 23 in all.
	 */
	public static String truncateName(String s) {
		if(!StringUtils.isEmpty(s) && s.length() > 20) {
			return s.substring(0, 20) + "...";
		}
		
		return s;
	}
	
	public final byte getMaxDepth() {
		return 4;
	}
	
	public final byte getMinDepth() {
		return 1;
	}
	
	public final byte getDefaultDepth() {
		return 3;
	}	
	
	public final ChatController getOpenChat() {
		return (ChatController) getObject((byte) 2);
	}
	
	/**
	 * The chat is also stored on the room's settings (key 1) or on the pending request, so the
	 * same chat can be reached from the raw value.
	 */
	public final void setOpenChat(ChatController chat) {
		setValue((byte) 2, chat);
		
		final Object o = getRawValue();
		if(o instanceof ChatRoom) {
			((ChatRoom) o).settings.put((byte) 1, chat);
			
		} else if(o instanceof PendingRequest) {
			PendingRequest n = (PendingRequest) o;
			n.chat = chat;
		}
	}

	/**
	 * Also copies byte 0 of the account's profile into byte slot 0, which writeEntry writes first
	 * and getDisplayIcon passes to Buddy.getStatusIconFor; a null account leaves that byte
	 * unchanged.
	 */
	public final void setAccount(Buddy account) {
		setValue((byte) 1, account);
		if(account != null) {
			setValue((byte) 0, account.profile.getByte((byte) 0));
		}
	}
	
	public Buddy getAccount() {
		return (Buddy) getObject((byte) 1);
	}	
	
	public final Object getRawValue() {
		return getObject((byte) 0);
	}
	
	public final Contact setRawValue(Object value) {
		setValue((byte) 0, value);		
		return this;
	}
	
	public final boolean isPending() {
		return getRawValue() instanceof PendingRequest;
	}
	
	public final boolean isDefault() {
		final Object data = getRawValue();
		if(data instanceof ChatRoom) {
			return ((ChatRoom) data).settings.getFlag((byte)0);
		}
		return getBoolean((byte) 0);
	}	

	/**
	 * For rooms, feature bits 4, 8 and 256 map to room options 1, 2 and 4; 512, 1024 and 4096 are
	 * always true and any other bit is false. FriendEntry supports nothing, and any other raw
	 * value supports everything. With no raw value, the account's flag decides, and with no
	 * account every feature is reported as supported.
	 */
	public boolean supportsFeature(int feature) {
		final Object data = getRawValue();
		if(data instanceof ChatRoom) {
			ChatRoom r = (ChatRoom) data;
			switch(feature) {
				case 4:
					return r.hasOption(1);
				case 8:
					return r.hasOption(2);
				case 256:
					return r.hasOption(4);
				case 512:
				case 1024:
				case 4096:
					return true;
				default:
					return false;
			} 
			
		} else if(data instanceof FriendEntry) {
			return false;
			
		} else if(data != null) {
			return true;
		}
		
		Buddy account = getAccount();
		if(account == null) {
			return true;
		}
		
		return account.hasFlag(feature);
	}
	
	public final String getShortName() {
		return truncateName(getName());
	}
	
	/**
	 * Falls back from the room title, to a non-empty string slot 1 (property 4), to string slot 0,
	 * the id that writeEntry stores.
	 */
	public String getName() {
		final Object data = getRawValue();
		String n = null;
		
		if(data instanceof ChatRoom) {
			return ((ChatRoom) data).getTitle();			
			
		} else if(!StringUtils.isEmpty(n = getString((byte) 1))) {
			return n;
		}
		
		return getString((byte) 0);
	}	

	/**
	 * Each property is a type byte and then a block. Types without a case, such as 26 and 27
	 * written by save, are still read in full, so the stream stays aligned for the next property.
	 */
	private void readProperty(InputStream in) throws Exception {		
    	byte param = (byte) in.read();
    	byte[] data = FileNames.readBlock(in);
    	
    	switch(param) {
    		case 2:
    			setValue((byte) 2, StringUtils.fromBytes(data));
                break;
    		case 3:
    			setValue((byte) 1, data[0]);
                break;
            case 4:
                setValue((byte) 1, StringUtils.fromBytes(data));
                break;
            case 28:
            	setValue((byte) 0, FileNames.readValue(data));
                break;	            	
            case 29:
            	setValue((byte) 1, data[0] != 0);
	    }
	}
	
	/**
	 * Record layout: a byte and an id block, both kept in slot 0 and read back by getByte(0) and
	 * getString(0), then a count byte and that many properties. The count is a signed byte, so a
	 * count above 127 or end of stream (-1) reads no properties. Any exception is logged and keeps
	 * the values already set.
	 */
	public final void load(InputStream in) {		
        try {
            setValue((byte) 0, (byte) in.read());      

            setValue((byte) 0, StringUtils.fromBytes(FileNames.readBlock(in)));
            byte props = (byte) in.read();
                        
            for(byte i = 0; i < props; ++i) {
            	readProperty(in);
            }
            
        } catch(Exception e) {
            MORANGE.log("CCFB: " + e);
        }
    }
	
	/**
	 * The type 3 that writeEntry writes is what load reads as the property count, matching the
	 * three properties written here; only property 3, the status byte, is restored by
	 * readProperty.
	 */
	public final void save(OutputStream out) {
	     writeEntry(out, 3);
	     
	     try {
	          out.write(0x1A);
	          FileNames.writeBlock(out, FileNames.fromInt(Buddy.getIconSize()));
	  
	          out.write(0x1B);
	          FileNames.writeBlock(out, FileNames.fromInt(0));
	  
	          out.write(0x03);
	          FileNames.writeBlock(out, new byte[] { getByte((byte) 1) });
	          
	     } catch(Exception e) {
	          MORANGE.log("CTB2: " + e);
	     }
	}  
	
	public final void writeEntry(OutputStream out, int type) {
	     try {
	          out.write(getByte((byte) 0));
	          FileNames.writeBlock(out, StringUtils.toBytes(getString((byte) 0)));
	          out.write(type);
	          
	     } catch(Exception e) {
	          MORANGE.log("CTB1: " + e);
	     }
	}	

	/**
	 * Order: primary categories first, non-primary categories last, then the friends group, the
	 * chats group, and Owner entries, which rank by main account, then local account, then account
	 * order. Entries under the same account then sort by the finer rules below. Otherwise, entries
	 * with no account go last and the rest follow account order.
	 */
	public final int compareTo(Sortable other) {
		if(this == other) return 0;
		
		Contact n = (Contact) other;
		Buddy account = getAccount();
		Buddy otherAccount = n.getAccount();

		// When both entries are primary categories, or both are non-primary, compareCategory
		// settles their order.
		final boolean myGeneric = (this instanceof Category) && ((Category) this).isPrimary();
		final boolean otherGeneric = (n instanceof Category) && ((Category) n).isPrimary();
		
    	if(myGeneric && !otherGeneric) return -1; 	 	
    	if(!myGeneric && otherGeneric) return 1;
    	if(myGeneric && otherGeneric) return ((Category)this).compareCategory((Category) other);
		
		final boolean myHidden = (this instanceof Category) && !((Category) this).isPrimary();
		final boolean otherHidden = (n instanceof Category) && !((Category) n).isPrimary();
		
    	if(myHidden && !otherHidden) return 1; 	 	
    	if(!myHidden && otherHidden) return -1; 	 	
    	if(myHidden && otherHidden) return ((Category)this).compareCategory((Category) other);
		
    	final boolean meInGroup = this == FriendsList.getInstance().friendsGroup;
    	final boolean herInGroup = n == FriendsList.getInstance().friendsGroup;
		
    	if(meInGroup && !herInGroup) return -1;
    	if(!meInGroup && herInGroup) return 1;    	
    	if(meInGroup && herInGroup) return 0;
    	
    	final boolean meInChats = this == FriendsList.getInstance().chatsGroup;
    	final boolean herInChats = n == FriendsList.getInstance().chatsGroup;

    	if(meInChats && !herInChats) return -1;
    	if(!meInChats && herInChats) return 1;    	
    	if(meInChats && herInChats) return 0;

    	boolean meOwner = this instanceof Owner;
		boolean herOwner = n instanceof Owner;

		if(meOwner && herOwner) {
    		if(account == Owner.mainAccount && otherAccount != Owner.mainAccount) return -1;
    		if(account != Owner.mainAccount && otherAccount == Owner.mainAccount) return 1;
    		if(account == Owner.localAccount && otherAccount != Owner.localAccount) return -1;
    		if(account != Owner.localAccount && otherAccount == Owner.localAccount) return 1;
    		
    		return account.compareTo(otherAccount);
    	}
		
		if(account == otherAccount) {
    		if(meOwner && !herOwner) return -1;
    		if(!meOwner && herOwner) return 1;
    		
    		if(account != otherAccount) {
    			return account.compareTo(otherAccount);
    		}

    		// Within one account, the account's presenceObserver sorts after every other entry.
    		final boolean meObserver = account != null && this == account.presenceObserver;
    		final boolean herObserver = account != null && other == account.presenceObserver;

    		if(meObserver && !herObserver) return 1;
    		if(!meObserver && herObserver) return -1;
    		
    		// Two open chats keep creation order, so an older createdAt comes first.
    		if(this instanceof ChatController && n instanceof ChatController) {
    			final long created = ((ChatController) this).createdAt, herCreated = ((ChatController) n).createdAt;
    			return created < herCreated ? -1 : created > herCreated ? 1 : 0;
    		}
    		
    		final String myGroup = getGroupName();
    		final String herGroup = n.getGroupName();
    		if(myGroup != null || herGroup != null) {
    			// a group's heading, then its friends; the entries of no group after them
    			if(myGroup == null || herGroup == null) return myGroup == null ? 1 : -1;
    			final int byGroup = StringUtils.compare(myGroup, herGroup);
    			if(byGroup != 0) return byGroup;
    			if(this instanceof HeaderItem) return -1;
    			if(n instanceof HeaderItem) return 1;
    		}
    		
    		// Worked case: two plain contacts under one account, neither in a group nor default.
    		// The available one comes first; if both are available, neither is a room, so the
    		// names decide.
    		final boolean meDef = isDefault();
    		final boolean herDef = n.isDefault();
    		if(meDef && !herDef) return -1;
    		if(!meDef && herDef) return 1;
    		
    		// available contacts first
    		final boolean meAvail = isAvailable();
    		final boolean herAvail = n.isAvailable();
    		if(meAvail && !herAvail) return -1;
    		if(!meAvail && herAvail) return 1;

    		final boolean meLinked = getRawValue() instanceof ChatRoom;
    		final boolean herLinked = n.getRawValue() instanceof ChatRoom;
    		if(meLinked && !herLinked) return -1;
    		if(!meLinked && herLinked) return 1;
    		
    		return StringUtils.compare(getName(), n.getName());
		}
		// the entries of no account after the others
		if(account == null || otherAccount == null) return account == null ? 1 : -1;
	
		// Reached only when the accounts differ and both are non-null.
		return account.compareTo(otherAccount);

	}
	
	/** The server group (114) the entry is listed under: a group's own name, a friend's group; null for the others. */
	public final String getGroupName() {
		final Object o = getRawValue();
		if(this instanceof HeaderItem) {
			return getName();
		}
		// A ChatController is kept out of group sorting even when its raw value is a room.
		return o instanceof ChatRoom && !(this instanceof ChatController) ? ((ChatRoom) o).group : null;
	}
	
	/**
	 * After storing the icon, the open chat, if there is one, is told through onResume.
	 */
	public final void setIcon(Image icon) {
		setValue((byte) 3, icon);
		ChatController group = getOpenChat();
		if(group != null) {
			group.onResume();
		}
	}
	
	/**
	 * A room uses its avatar or, lacking one, the inherited display icon; any other entry uses
	 * object slot 3, set by setIcon, which may be null.
	 */
	public Image getIcon() {
		final Object data = getRawValue();
		Image icon = null;
		
		if(data instanceof ChatRoom) {
			if((icon  = ((ChatRoom) data).getAvatar()) == null) {
				icon = super.getDisplayIcon();
			}
			
		} else {			
			icon = (Image) getObject((byte) 3);
		}
				
		return icon;
	}		
	
	/**
	 * Fallback chain: categories use the inherited icon, then the entry's own icon, then for any
	 * raw value the pending or linked icon, and finally the status icon built from byte slot 0 and
	 * availability.
	 */
	public Image getDisplayIcon() {
		if(this instanceof Category) {
			return super.getDisplayIcon();
		}

		Image icon = getIcon();
		if(icon != null) {
			return icon;
		}
		
		if(getObject((byte) 0) != null) {
			if(isPending()) {
				return IconCache.get(IconCache.pending);
			}
			return Images.linkedIcon;
		}
        
		return Buddy.getStatusIconFor(getByte((byte) 0), !isAvailable());
	}
	
	public Image getStatusIcon() {
		if(this instanceof Category) {
			return super.getStatusIcon();			
		}
		
		final Object data = getRawValue();
		if(data instanceof ChatRoom) {
			return ((ChatRoom) data).getStateIcon();
						
		} else if(data instanceof PendingRequest) {
			return Images.getImage(IconCache.pending);
			
		} else if(data instanceof FriendEntry) {
			return null;
		}
		
		// A plain contact shows a separate status icon only when it has its own picture; without
		// one, getDisplayIcon already returns that same status image.
		if(getIcon() != null) {
			return Buddy.getStatusIconFor(getByte((byte) 0), !isAvailable());
		}
		
		return null;
	}
	
	public final Image getPresenceIcon() {
		final Object data = getRawValue();
		if(data instanceof ChatRoom) {
			return ((ChatRoom) data).getPresenceIcon();
			
		} else if(getBoolean((byte) 1)) {
			return Images.getImage(Images.invisible);
		}
		
		switch(getByte((byte) 1)) {
			case 2:
				return Images.getImage(Images.away);
			case 3:
				return Images.getImage(Images.busy);
			default:
				if(isDefault()) {
					return Images.getImage(Images.defaultContact);
				}
				return Images.onlineIcon;
		}
	}
	
	/**
	 * Status 0 reads as Invisible or Offline depending on the flag; any value outside 0 to 3
	 * yields null.
	 */
	public static String getStatusText(byte status, boolean offlineIsInvisible) {
		switch(status) {
			case 1:
				return Localizer.get("Online");

			case 2:
				return Localizer.get("Away");

			case 3:
				return Localizer.get("Busy");

			case 0:
				return Localizer.get(offlineIsInvisible ? "Invisible" : "Offline");
		}
		
		return null;
	}
	
	/**
	 * Field 0 is the name and field 1 the alias when it is non-empty; every other case gives an
	 * empty string.
	 */
	public String getField(int fieldNum) {
		String n = null;
		
		if(fieldNum == 0) {
			return getName();
			
		} else if(fieldNum == 1 && !StringUtils.isEmpty(n = getAlias())) {
			return n;
		}
		
		return "";
	}
	
	public byte getKind() {
		return 2;
	}
	
	public boolean isSameAs(ListItem other) {
		if(this == other) return true;
		if(!(other instanceof Contact)) return false;
		
		Contact o = (Contact) other;
		// If either entry has a raw value, they match only when both raw values are the same
		// object. Otherwise the id strings, status bytes and account objects must all agree.
		if(o.getRawValue() != null || getRawValue() != null) {
			return o.getRawValue() == getRawValue();
		
		} else {
			return StringUtils.isEqual(o.getString((byte) 0), getString((byte) 0), true) && 
				o.getByte((byte) 0) == getByte((byte) 0) &&
				o.getAccount() == getAccount();			
		}
	}
	
	public final boolean isVisibleIn(GroupFilter view) {	
		// Pending requests are never shown in any view.
		if(getRawValue() instanceof PendingRequest) {
			return false;
		}
				
		if(this instanceof Category || 
			this instanceof Owner || 
			this instanceof ContactsGroup) 
		{
			return GroupFilter.isUnfiltered(view);
			
		} else if(this instanceof FriendsSection) {
			return GroupFilter.isUnfiltered(view) && FriendsList.getInstance().friendsGroup.memberCount > 0;
			
		} else if(this instanceof SystemContact) {
			return GroupFilter.isUnfiltered(view) && isListed(true);
		}
	
		// When the view is unfiltered, or the inherited test rejects the entry, it must be listed.
		// A non-chat entry also needs to be available, or to have an active open chat, whenever
		// offline entries are hidden.
		if(GroupFilter.isUnfiltered(view) || !super.isVisibleIn(view)) {		
			if(isListed(true)) {
				if(this instanceof ChatController) {
					return true;
				} else {
					if(!FriendsList.getInstance().showOffline) {
						ChatController group = getOpenChat();
						if(isAvailable() || (group != null && group.active)) {
							return true;
						}
					} else if(getOpenChat() != null) {
						return true;						
					} else {
						return true;						
					}
				}
			}
			return false;
		}
		return true;
	}	
	
	public boolean equals(Object other) {
		if(other == this) return true;
		if(!(other instanceof Contact)) return false;
		
		Contact contact = (Contact) other;
		// Identity rests on the shared data object, and hashCode hashes the same object, so equal
		// contacts hash equally.
		if(data == contact.data) return true;
		return false;
	}
	
	public int hashCode() {
		return data.hashCode();
	}	
	
	public boolean isGroup() {
		return false;
	}
	
	public final boolean isLinked() {
		return getRawValue() instanceof ChatRoom;
	}
}

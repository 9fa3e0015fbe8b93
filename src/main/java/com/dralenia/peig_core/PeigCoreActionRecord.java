/*
 * Keeps an ordered list of named parameters that describe one core action, and offers typed ways
 * to add, read and overwrite them. Every value is held as char or byte arrays on a
 * PeigCoreActionParameter. Numbers and booleans are stored as their decimal or "true"/"false"
 * text, and the getters turn them back into int, long, boolean or enum values. The add methods
 * always append, so one name may occur several times, while the set methods overwrite every
 * existing entry of that name or append one if none exists. Most readers take the first entry with
 * a matching name; indexed readers either count only matching entries or use an absolute list
 * position, depending on the method.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreActionRecord {

    /**
     * Insertion order is kept and names may repeat. Lookups compare names with ==, and several
     * readers (getStoryKeyboard, getLfStatus, the indexed isActionParameter) depend on that order
     * or on absolute positions in it.
     */
    private List<PeigCoreActionParameter> parameters = new ArrayList<PeigCoreActionParameter>();

    // +++++++++++++++++++++++++++++++++ add ++++++++++++++++++++++++++++++++++++++++ //
    public void addActionParameter(PeigObjectParameter parName) {
        // Appends an entry with just a name and no value set, so only its presence is recorded,
        // which isActionParameter reports.
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, byte[] aParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        // The array goes through Arrays.clone before it is stored, as is every array value the add
        // overloads below accept.
        byte [] lParameter = Arrays.clone(aParameter);
        par.setByteParameterValue(lParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, char[] aParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter = Arrays.clone(aParameter);
        par.setCharParameterValue(lParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, String aParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        // A null String fails here on toCharArray with a NullPointerException before anything is
        // appended.
        char [] lParameter = Arrays.clone(aParameter.toCharArray());
        par.setCharParameterValue(lParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, int aParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        // Numbers are kept as decimal text; 42, for example, becomes the chars '4','2', which
        // getIntegerActionParameter later turns back with Integer.valueOf.
        char [] lParameter = Arrays.clone(String.valueOf(aParameter).toCharArray());
        par.setCharParameterValue(lParameter);
        this.parameters.add(par);
    }

    /**
     * Two-value entries put the first value in the primary slot and the second in the secondary
     * slot, and the matching secondary getters read it back from there.
     */
    public void addActionParameter(PeigObjectParameter parName, char[] aParameter,
                                   byte[] aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter = Arrays.clone(aParameter);
        par.setCharParameterValue(lParameter);
        byte [] lSecondaryParameter = Arrays.clone(aSecondaryParameter);
        par.setByteParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, char[] aParameter,
                                   char[] aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter = Arrays.clone(aParameter);
        par.setCharParameterValue(lParameter);
        char [] lSecondaryParameter = Arrays.clone(aSecondaryParameter);
        par.setCharParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, char[] aParameter,
                                   int aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter = Arrays.clone(aParameter);
        par.setCharParameterValue(lParameter);
        // The int goes into the secondary char slot as decimal text, so -7 becomes "-7", readable
        // through getIntegerSecondaryActionParameter or getIntListActionSecondaryParameters.
        char [] lSecondaryParameter = Arrays.clone(String.valueOf(aSecondaryParameter).toCharArray());
        par.setCharParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, byte[] aParameter,
                                   byte[] aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        byte [] lParameter = Arrays.clone(aParameter);
        par.setByteParameterValue(lParameter);
        byte [] lSecondaryParameter = Arrays.clone(aSecondaryParameter);
        par.setByteParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, byte[] aParameter,
                                   int aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        byte [] lParameter = Arrays.clone(aParameter);
        par.setByteParameterValue(lParameter);
        char [] lSecondaryParameter = Arrays.clone(String.valueOf(aSecondaryParameter).toCharArray());
        par.setCharParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    /**
     * A long secondary value is also stored as decimal text and can exceed int range; reading such
     * a value back with the int-based secondary getters makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void addActionParameter(PeigObjectParameter parName, byte[] aParameter,
                                   long aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        byte [] lParameter = Arrays.clone(aParameter);
        par.setByteParameterValue(lParameter);
        char [] lSecondaryParameter = Arrays.clone(String.valueOf(aSecondaryParameter).toCharArray());
        par.setCharParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, byte[] aParameter,
                                   char[] aSecondaryParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        byte [] lParameter = Arrays.clone(aParameter);
        par.setByteParameterValue(lParameter);
        char [] lSecondaryParameter = Arrays.clone(aSecondaryParameter);
        par.setCharParameterSecondaryValue(lSecondaryParameter);
        this.parameters.add(par);
    }

    public void addActionParameter(PeigObjectParameter parName, boolean aParameter) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter;
        // Booleans become the literal texts "true" or "false", which getBooleanActionParameter
        // matches ignoring case.
        if(aParameter) {
            lParameter = Arrays.clone("true".toCharArray());
            par.setCharParameterValue(lParameter);
        }
        else {
            lParameter = Arrays.clone("false".toCharArray());
            par.setCharParameterValue(lParameter);
        }
        this.parameters.add(par);
    }

    // +++++++++++++++++++++++++++++++++ get ++++++++++++++++++++++++++++++++++++++++ //
    public byte[] getByteActionParameter(PeigObjectParameter parName) {
        // Returns the primary byte value of the first entry with this name, passed through
        // Arrays.clone. It gives null when the list is empty or no entry matches, and later
        // duplicates of the name are ignored.
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return Arrays.clone(this.parameters.get(idx).getByteParameterValue());
            }
        }
        return null;
    }

    public char[] getCharActionParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return Arrays.clone(this.parameters.get(idx).getCharParameterValue());
            }
        }
        return null;
    }

    /**
     * idxPar counts only entries carrying parName, not list positions. With entries [A, B, A],
     * asking for A with idxPar 1 returns the third entry's value, and an idxPar that is too large
     * or negative gives null.
     */
    public char[] getCharActionParameter(PeigObjectParameter parName, int idxPar) {
        if(this.parameters.isEmpty()) return null;
        int counter = 0;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                if(counter == idxPar) return Arrays.clone(this.parameters.get(idx).getCharParameterValue());
                counter++;
            }
        }
        return null;
    }

    /**
     * Uses the same counting as the indexed char getter, but new String on a null char value
     * throws NullPointerException, whereas the non-indexed getStringActionParameter returns null
     * in that case.
     */
    public String getStringActionParameter(PeigObjectParameter parName, int idxPar) {
        if(this.parameters.isEmpty()) return null;
        int counter = 0;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                if(counter == idxPar) return new String(this.parameters.get(idx).getCharParameterValue());
                counter++;
            }
        }
        return null;
    }

    public String getStringActionParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                char [] lValue = this.parameters.get(idx).getCharParameterValue();
                // When the first matching entry has no char value, null is returned here instead
                // of failing inside new String.
                if(lValue == null) return null;
                return new String(lValue);
            }
        }
        return null;
    }

    /**
     * Reads the secondary char slot of the first matching entry, such as the decimal text written
     * by the int or long secondary add overloads.
     */
    public String getStringSecondaryActionParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                char [] lValue = this.parameters.get(idx).getCharParameterSecondaryValue();
                if(lValue == null) return null;
                return new String(lValue);
            }
        }
        return null;
    }

    public int getIntegerActionParameter(PeigObjectParameter parName) {
        // Integer.MIN_VALUE signals absence, both on an empty list and when no entry matches, so a
        // stored value equal to it cannot be told apart. Non-numeric text throws
        // NumberFormatException.
        if(this.parameters.isEmpty()) return Integer.MIN_VALUE;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return Integer.valueOf(new String(this.parameters.get(idx).getCharParameterValue()));
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Package-private; returns the secondary byte value of the first matching entry through
     * Arrays.clone, or null when nothing matches.
     */
    byte[] getByteActionSecondaryParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return Arrays.clone(this.parameters.get(idx).getByteParameterSecondaryValue());
            }
        }
        return null;
    }

    /**
     * idxPar counts matching entries only, as in the indexed getCharActionParameter, and no match
     * at that count gives null.
     */
    public char[] getCharSecondaryActionParameter(PeigObjectParameter parName,int idxPar) {
        if(this.parameters.isEmpty()) return null;
        int counter = 0;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                if(counter == idxPar) return Arrays.clone(this.parameters.get(idx).getCharParameterSecondaryValue());
                counter++;
            }
        }
        return null;
    }

    /**
     * Counts matching entries like the other indexed getters and parses the secondary text of the
     * idxPar-th one. Integer.MIN_VALUE means not found, and a null or non-numeric secondary value
     * throws.
     */
    public int getIntegerSecondaryActionParameter(PeigObjectParameter parName,int idxPar) {
        if(this.parameters.isEmpty()) return Integer.MIN_VALUE;
        int counter = 0;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                if(counter == idxPar) return Integer.valueOf(new String(this.parameters.get(idx).getCharParameterSecondaryValue()));
                counter++;
            }
        }
        return Integer.MIN_VALUE;
    }

    public char[] getCharActionSecondaryParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return Arrays.clone(this.parameters.get(idx).getCharParameterSecondaryValue());
            }
        }
        return null;
    }

    /**
     * Collects the secondary values of all matching entries in list order, parsed as ints, so
     * secondaries "3","1" give [3, 1]. An empty parameter list gives null, whereas a list with no
     * match gives an empty list, so callers must handle both.
     */
    public List<Integer> getIntListActionSecondaryParameters(PeigObjectParameter parName) {
        List<Integer> recList = new ArrayList<>();
        if(this.parameters.isEmpty()) return null;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if (this.parameters.get(idx).getParameterName() == parName) {
                recList.add(Integer.valueOf(Integer.valueOf(new String(this.parameters.get(idx).getCharParameterSecondaryValue()))));
            }
        }
        return recList;
    }

    /**
     * Only the first matching entry counts, and its text must equal "true" ignoring case, so
     * "TRUE" gives true and "yes" gives false. A missing name also gives false.
     */
    public boolean getBooleanActionParameter(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return false;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                if(Boolean.valueOf("true".equalsIgnoreCase(new String(this.parameters.get(idx).getCharParameterValue()))))
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    // ================================= is ======================================= //
    public boolean isActionParameter(PeigObjectParameter parName) {
        // This is a presence check only, so an entry added with no value still counts.
        if(this.parameters.isEmpty()) return false;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the indexed getters, idxPar here is an absolute list position, and the result is true
     * only when the entry at that position has this name. With entries [A, B, A], (A, 2) is true
     * but (A, 1) is false. A negative idxPar reaches List.get and throws
     * IndexOutOfBoundsException.
     */
    public boolean isActionParameter(PeigObjectParameter parName, int idxPar) {
        if(this.parameters.size() <= idxPar) return false;
        if(this.parameters.get(idxPar).getParameterName() == parName) {
            return true;
        }
        return false;
    }

    // +++++++++++++++++++++++++++++++++ set +++++++++++++++++++++++++++++++++++++++ //
    // ================================= ot ======================================= //

    public void setObjectType(EOPTypeName aType) {
        // Overwrites every entry named PO_PAR_OBJECT_TYPE, not just the first, so duplicates all
        // end up with the same enum text. When none exists, a single entry is appended through the
        // String overload.
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)) {
            for(int idx=0;idx < this.parameters.size();idx++) {
                if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_OBJECT_TYPE) {
                    this.parameters.get(idx).setCharParameterValue(Arrays.clone(aType.getValue().toCharArray()));
                }
            }
        }
        else
            this.addActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE,aType.getValue());
    }

    /**
     * Follows the same replace-or-append rule as setObjectType, for PO_PAR_SYNC_OBJECT_TYPE.
     */
    public void setSyncObjectType(EOPTypeName aType) {
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE)) {
            for(int idx=0;idx < this.parameters.size();idx++) {
                if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE) {
                    this.parameters.get(idx).setCharParameterValue(Arrays.clone(aType.getValue().toCharArray()));
                }
            }
        }
        else
            this.addActionParameter(PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE,aType.getValue());
    }

    public EOPTypeName getObjectType() {
        // Maps the first entry's text back through EOPTypeName.create. EOP_TYPE_UNKNOWN here means
        // the parameter is absent; a present text goes to create unchanged.
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE))
            return EOPTypeName.create(this.getStringActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE));
        else
            return EOPTypeName.EOP_TYPE_UNKNOWN;
    }

    public EOPTypeName getSyncObjectType() {
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE))
            return EOPTypeName.create(this.getStringActionParameter(PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE));
        else
            return EOPTypeName.EOP_TYPE_UNKNOWN;
    }

    // ================================= om ======================================= //
    void setObjectMethod(PeigObjectMethod aMethod) {
        // Stores the method under PO_PAR_ACTION with the replace-or-append rule of setObjectType.
        // setAction and getAction are the public entry points to this pair.
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_ACTION)) {
            for(int idx=0;idx < this.parameters.size();idx++) {
                if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_ACTION) {
                    this.parameters.get(idx).setCharParameterValue(Arrays.clone(aMethod.getValue().toCharArray()));
                }
            }
        }
        else
            this.addActionParameter(PeigObjectParameter.PO_PAR_ACTION,aMethod.getValue());
    }

    public void setAction(PeigObjectMethod aMethod) {
        this.setObjectMethod(aMethod);
    }

    /**
     * Returns POM_UNKNOWN when no PO_PAR_ACTION entry exists; otherwise the first entry's text
     * goes through PeigObjectMethod.create.
     */
    PeigObjectMethod getObjectMethod() {
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_ACTION))
            return PeigObjectMethod.create(this.getStringActionParameter(PeigObjectParameter.PO_PAR_ACTION));
        else
            return PeigObjectMethod.POM_UNKNOWN;
    }
    public PeigObjectMethod getAction() {
        return this.getObjectMethod();
    }

    // store object name
    public void setObjectName(char[] aObjectName) {
        // Replace-or-append like setObjectType, so every PO_PAR_OBJECT_NAME entry receives the new
        // name.
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME)) {
            for(int idx=0;idx < this.parameters.size();idx++) {
                if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_OBJECT_NAME) {
                    this.parameters.get(idx).setCharParameterValue(Arrays.clone(aObjectName));
                }
            }
        }
        else
            this.addActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME,aObjectName);
    }

    // stored object name
    char[] getObjectName() {
        // Returns the first PO_PAR_OBJECT_NAME value via getCharActionParameter, or null when
        // there is none.
        return this.getCharActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME);
    }

    // ================================= oono ===================================== //
    // store object owner name
    public void setObjectOwnerName(char[] aObjectOwnerName) {
        // Applies the same replace-or-append rule to PO_PAR_OBJECT_OWNER_NAME.
        if(this.isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME)) {
            for(int idx=0;idx < this.parameters.size();idx++) {
                if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME) {
                    this.parameters.get(idx).setCharParameterValue(Arrays.clone(aObjectOwnerName));
                }
            }
        }
        else
            this.addActionParameter(PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME,aObjectOwnerName);
    }

    // stored object owner name
    char[] getObjectOwnerName() {
        return this.getCharActionParameter(PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME);
    }

    /**
     * Hands out the internal list itself, so any change a caller makes to it changes this record
     * too.
     */
    public List<PeigCoreActionParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Appends the given object as is, without Arrays.clone on its values; duplicate() builds its
     * result through this method.
     */
    public void addParameter(PeigCoreActionParameter aPar) {
        this.parameters.add(aPar);
    }

    /**
     * Both checks test the same condition, so the result is simply whether the list holds no
     * parameters.
     */
    public boolean isClearEmpty() {
        if(this.parameters.isEmpty()) return true;
        return this.parameters.size() <= 0;
    }

    /**
     * Builds a new record with a fresh PeigCoreActionParameter per entry, keeping the same order
     * and names. Values move straight through the getters and setters without Arrays.clone, so
     * whether arrays end up shared with this record depends on PeigCoreActionParameter's
     * accessors.
     */
    public PeigCoreActionRecord duplicate() {
        PeigCoreActionRecord result = new PeigCoreActionRecord();
        if(this.parameters.isEmpty()) return result;

        for(int inx = 0;inx < this.parameters.size();inx++) {
            PeigCoreActionParameter par = new PeigCoreActionParameter();
            par.setParameterName(this.parameters.get(inx).getParameterName());
            par.setByteParameterValue(this.parameters.get(inx).getByteParameterValue());
            par.setByteParameterSecondaryValue(this.parameters.get(inx).getByteParameterSecondaryValue());
            par.setCharParameterValue(this.parameters.get(inx).getCharParameterValue());
            par.setCharParameterSecondaryValue(this.parameters.get(inx).getCharParameterSecondaryValue());
            result.addParameter(par);
        }
        return result;
    }

    /**
     * Reads the first PO_PAR_WAITING_MESSAGE entry and maps its text through WaitMessage.create.
     * An empty list returns WAIT_MESSAGE_UNKNOWN, but a non-empty list with no such entry, or text
     * that maps to WAIT_MESSAGE_UNKNOWN, throws UnsupportedOperationException.
     */
    WaitMessage getActionWaitingCommand() {
        if(this.parameters.isEmpty()) return WaitMessage.WAIT_MESSAGE_UNKNOWN;
        //PO_PAR_WAITING_MESSAGE -> charParameterValue -> WaitMessage
        int idxSelected = -1;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_WAITING_MESSAGE) {
                idxSelected = idx;
                break;
            }
        }
        if(idxSelected < 0) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        WaitMessage result = WaitMessage.create(new String( this.parameters.get(idxSelected).getCharParameterValue()));
        if(result == WaitMessage.WAIT_MESSAGE_UNKNOWN)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        return result;
    }

    // PO_PAR_STORY_KEY ->byteParameterSecondaryValue -> repeatable
    byte[][] getStoryKeyboard() {
        // Each PO_PAR_STORY_KEY entry holds its slot number as decimal text in the primary char
        // value and the key bytes in the secondary byte value. The result has one slot per such
        // entry, and slot i takes the entry whose number is i.
        if(this.parameters.isEmpty()) return null;

        // count items
        int counter = 0;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_STORY_KEY) {
                counter++;
            }
        }

        // Having no story-key entries gives null, the same as an empty list.
        if(counter == 0) return null;
        byte[][] result = new byte[counter][];

        // fill keys
        for(int indx=0;indx < counter;indx++) {
            for (int idx = 0; idx < this.parameters.size(); idx++) {
                if (this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_STORY_KEY) {
                    if (indx == Integer.valueOf(new String(this.parameters.get(idx).getCharParameterValue())))
                        result[indx] = Arrays.clone(this.parameters.get(idx).getByteParameterSecondaryValue());
                }
            }
        }
        return result;
    }

    // =================================== extension ===================================== //
    // ================================== objstat ======================================== //

    List<PeigCoreExtObjectAccessRightRecord> getObjectAccessRight() {
        // Always returns a list, which is empty when nothing is stored; each PO_PAR_ACCESS_RIGHT
        // entry becomes one record, in list order.
        if(this.parameters.isEmpty()) return new ArrayList<PeigCoreExtObjectAccessRightRecord>();
        List<PeigCoreExtObjectAccessRightRecord> result = new ArrayList<PeigCoreExtObjectAccessRightRecord>();
        // PO_PAR_ACCESS_RIGHT -> value: spid, secondary value: method
        for(int idx = 0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == PeigObjectParameter.PO_PAR_ACCESS_RIGHT) {
                PeigCoreExtObjectAccessRightRecord record = new PeigCoreExtObjectAccessRightRecord();
                // A right without a method text, or with one that PeigObjectMethod.create does not
                // recognize, aborts the whole read with UnsupportedOperationException rather than
                // being skipped.
                if(this.parameters.get(idx).getCharParameterSecondaryValue() == null)
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                PeigObjectMethod method = PeigObjectMethod.create(new String(this.parameters.get(idx).getCharParameterSecondaryValue()));
                if(method == PeigObjectMethod.POM_UNKNOWN)
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                record.setEnabledMethod(method);
                record.setEnabledSpid(this.parameters.get(idx).getCharParameterValue());
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Writes the encoding that getObjectAccessRight reads: the SPID in the primary char slot and
     * the method's value text in the secondary char slot. Calling it twice for the same SPID adds
     * two entries.
     */
    void addObjectAccessRight(char [] aSPID, PeigObjectMethod aMethod) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(PeigObjectParameter.PO_PAR_ACCESS_RIGHT);
        char [] lSPID = Arrays.clone(aSPID);
        par.setCharParameterValue(lSPID);
        char [] lMethod = Arrays.clone(aMethod.getValue().toCharArray());
        par.setCharParameterSecondaryValue(lMethod);
        this.parameters.add(par);
    }
    // =================================== /extension ===================================== //

    public void addStatusParameter(PeigObjectParameter parName, PeigReturnCode aStatus) {
        // Stores the return code's value text under whatever name is given, in the form
        // getExObjectStatus parses back.
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(parName);
        char [] lParameter = Arrays.clone(aStatus.getValue().toCharArray());
        par.setCharParameterValue(lParameter);
        this.parameters.add(par);
    }

    /**
     * Returns the first entry of this name whose text maps to a known PeigReturnCode. After a
     * match, each later iteration re-parses the most recent match, so entries [S:"junk", X,
     * S:"ok"] give UNKNOWN at positions 0 and 1, then the known code at 2. If every match is
     * unknown, PEIG_RC_UNKNOWN is returned. No match at all throws, except on an empty list, which
     * returns PEIG_RC_UNKNOWN.
     */
    public PeigReturnCode getExObjectStatus(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return PeigReturnCode.PEIG_RC_UNKNOWN;
        PeigReturnCode result = PeigReturnCode.PEIG_RC_UNKNOWN;
        int idxSelected = -1;
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                    idxSelected = idx;
            }
            if(idxSelected >= 0) {
                result = PeigReturnCode.create(new String(this.parameters.get(idxSelected).getCharParameterValue()));
                if(result != PeigReturnCode.PEIG_RC_UNKNOWN) return result;
            }
        }
        if(idxSelected < 0)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        return result;
    }

    // ================================= profiles =================================== //
    public PeigReturnCode getLfStatus(int idxPar) {
        // idxPar is an absolute list position, as in the indexed isActionParameter. An
        // out-of-range index, or a different name at that slot, gives PEIG_RC_UNKNOWN, while a
        // negative idxPar throws from List.get.
        if(this.parameters.size() <= idxPar) return PeigReturnCode.PEIG_RC_UNKNOWN;
        if(this.parameters.get(idxPar).getParameterName() != PeigObjectParameter.PO_PROF_LF_STATUS) return PeigReturnCode.PEIG_RC_UNKNOWN;
        String value = new String(this.parameters.get(idxPar).getCharParameterValue());
        PeigReturnCode result = PeigReturnCode.PEIG_RC_UNKNOWN;
        result = PeigReturnCode.create(value);
        // A known code is returned here; an unrecognized text at a PO_PROF_LF_STATUS slot falls
        // through to the exception.
        if(result != PeigReturnCode.PEIG_RC_UNKNOWN) return result;
        if(result == PeigReturnCode.PEIG_RC_UNKNOWN)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        return result;
    }

    /**
     * Reads the secondary value of the same PO_PROF_LF_STATUS slot that getLfStatus reads, so one
     * entry carries both a status and its AuthVectorType. An unrecognized secondary text throws
     * UnsupportedOperationException.
     */
    public AuthVectorType getLfIndex(int idxPar) {
        if(this.parameters.size() <= idxPar) return AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
        if(this.parameters.get(idxPar).getParameterName() != PeigObjectParameter.PO_PROF_LF_STATUS) return AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
        AuthVectorType result = AuthVectorType.create(new String(this.parameters.get(idxPar).getCharParameterSecondaryValue()));
        if(result == AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        return result;
    }

    /**
     * The timestamp is kept as decimal text, which getPeigTimeStamp reads back through
     * Long.parseLong.
     */
    public void addPeigTimestampParameter(long aTimestamp) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(PeigObjectParameter.POMP_SYNC_LF_PEIG_TIME_STAMP);
        par.setCharParameterValue(Arrays.clone(String.valueOf(aTimestamp).toCharArray()));
        this.parameters.add(par);
    }

    /**
     * The session chars go to the primary slot, and the interval goes as decimal text to the
     * secondary slot of a POMP_SYNC_COMFIRMATION entry.
     */
    public void addSyncConfirmation(char[] syncSession, long syncIntv) {
        PeigCoreActionParameter par = new PeigCoreActionParameter();
        par.setParameterName(PeigObjectParameter.POMP_SYNC_COMFIRMATION);
        par.setCharParameterValue(Arrays.clone(syncSession));
        par.setCharParameterSecondaryValue(Arrays.clone(String.valueOf(syncIntv).toCharArray()));
        this.parameters.add(par);
    }

    /**
     * Long.MAX_VALUE marks an absent entry. A present one is parsed from the first entry's text,
     * and Long.parseLong throws NumberFormatException when that text is null or not a long.
     */
    public long getAimTimeStamp() {
        if(!this.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_AIM_TIME_STAMP)) return Long.MAX_VALUE;
        return Long.parseLong(this.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_AIM_TIME_STAMP));
    }

    /**
     * Follows the same convention as getAimTimeStamp, reading the entry written by
     * addPeigTimestampParameter.
     */
    public long getPeigTimeStamp() {
        if(!this.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_PEIG_TIME_STAMP)) return Long.MAX_VALUE;
        return Long.parseLong(this.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_PEIG_TIME_STAMP));
    }

    /**
     * Returns the stored entry objects of this name in list order, not new ones, so edits to them
     * change this record; the result is never null.
     */
    public List<PeigCoreActionParameter> getParameters(PeigObjectParameter parName) {
        if(this.parameters.isEmpty()) return new ArrayList<PeigCoreActionParameter>();
        List<PeigCoreActionParameter> result  = new ArrayList<PeigCoreActionParameter>();
        for(int idx=0;idx < this.parameters.size();idx++) {
            if(this.parameters.get(idx).getParameterName() == parName) {
                result.add(this.parameters.get(idx));
            }
        }
        return result;
    }

    /**
     * Reads the first entry's text as the name of another PeigObjectParameter. POMP_UNKNOWN means
     * the entry is absent, while a present text that does not map throws
     * UnsupportedOperationException.
     */
    public PeigObjectParameter getObjectMethodParameter(PeigObjectParameter parName) {
        if(this.isActionParameter(parName))
        {
            PeigObjectParameter result = PeigObjectParameter.create(this.getStringActionParameter(parName));
            if(result == PeigObjectParameter.POMP_UNKNOWN)
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            return result;
        }
        return PeigObjectParameter.POMP_UNKNOWN;
    }

    /**
     * Follows the same pattern for POMP_VERIFY_LF_AUTH_VECTOR_ITEM: AUTH_VECTOR_ITEM_UNKNOWN when
     * the entry is absent, and an exception when it is present but unrecognized.
     */
    public AuthVectorType getAuthVectorItem() {
        if(this.isActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM))
        {
            AuthVectorType result = AuthVectorType.create(this.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM));
            if(result == AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN)
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            return result;
        }
        return AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
    }

    // +++++++++++++++++++++++++ LocalCheck ++++++++++++++++++++++++++++++ //
    void addLocalCheckResult(PeigCoreLocalCheckResult aResult) {
        // Stores the checker's value text as the primary value and its result's value text as the
        // secondary value of a PO_PAR_LOCAL_CHECK_RESULT entry; the char[] pair overload applies
        // Arrays.clone again to both.
        char[] charCheckerType = Arrays.clone(aResult.getChecker().getValue().toCharArray());
        char[] charCheckerResult = Arrays.clone(aResult.getResult().getValue().toCharArray());
        this.addActionParameter(PeigObjectParameter.PO_PAR_LOCAL_CHECK_RESULT,charCheckerType,charCheckerResult);
    }

}

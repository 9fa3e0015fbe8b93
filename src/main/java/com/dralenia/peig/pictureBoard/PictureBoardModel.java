/*
 * Keeps a board of count pictures for a picture-based password. Each real slot holds a path, an
 * image loaded on demand and a hash computed on demand, and the shuffler permutation maps display
 * positions to real slots. Boards are filled from pin pictures, from a random subset of system
 * pictures, or from personal images supplied by the image processor, and getMode reads the mode
 * back from the prefix of slot 0's path. Taps are kept as real slot indices in chosen, checked
 * against the security profile, and turned by resetChosen into the concatenated hashes of the
 * picked pictures. Pictures, the model and a static list of board ids are each written to a
 * primary file and a ".sec" backup, and a read falls back to the backup and rewrites the primary
 * from it.
 */
package com.dralenia.peig.pictureBoard;

import com.dralenia.common.log.Log;
import com.dralenia.env.PEIG_buildParams;
import com.dralenia.env.PeigCoreIOEnv;
import com.dralenia.env.PeigCoreStore;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.env.PeigStoreUtils;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMemRecord;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.util.CoreUtils;
import com.dralenia.util.serial.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PictureBoardModel<I> implements Cloneable, Mapable {
    private String PIC_BOARD_MODEL_PREFIX = null;
    /**
     * Appended to model, id-list and stored picture paths to name the backup copy written next to
     * each primary file.
     */
    private String PIC_BOARD_MODEL_BACKUP_SUFFIX = ".sec";
    final private static String TAG = "PictureBoardModel";
    final private static String IMAGE_SYSTEM_PREFIX = "pwd_";
    final private static String IMAGE_PIN_PREFIX = "pin_";
    final private static String IMAGE_STORAGE_PREFIX = "PBM_IC-";
    /**
     * Edge length handed to the image processor whenever an image is created, fetched or picked at
     * random.
     */
    public static final int STORE_DIMENSION = 256;
	/**
	 * These values also drive getPath: 0 and 1 index PREFIXES for pin and system names, and 2
	 * selects the per-board storage name.
	 */
	public static final int PIN_MODE = 0;
    public static final int SYSTEM_MODE = 1;
    public static final int USER_MODE = 2;
    /**
     * Length of paths, images, hashes and shuffler once init(int) has run.
     */
    private int count;
    /**
     * Parallel arrays indexed by real slot, not display position; an image or hash stays null
     * until checkedImage or checkedHash fills it.
     */
    protected String[] paths;
    protected I[] images;
    protected byte[][] hashes;
    private String PIC_PATH;
    protected PeigStoreDisc disc;
    private String PIC_BOARDS_LIST_TXT;
    /**
     * Static, so every instance shares one list; it stays null until getAllIds first loads it, and
     * later calls return the cached list.
     */
    public static List<String> ids;
    /**
     * Order matches the mode constants, so PREFIXES[PIN_MODE] is the pin prefix and
     * PREFIXES[SYSTEM_MODE] the system prefix.
     */
    private static final String [] PREFIXES = {IMAGE_PIN_PREFIX, IMAGE_SYSTEM_PREFIX, IMAGE_STORAGE_PREFIX};
    /**
     * System pictures are named pwd_01.png to pwd_16.png by getPath(1, i) for i from 0 to 15.
     */
    private static final int SYSTEM_PICTURES_COUNT= 16;
    protected PEIG_buildParams buildParams;
    private PeigLocalSecurityProfile localSecurityProfile;

    /**
     * Permutation of 0..count-1: display position p shows real slot shuffler[p].
     */
    protected int [] shuffler;
    /**
     * Real slot indices in tap order, so a reshuffle does not change what has been picked.
     */
    protected ArrayList<Integer> chosen;
    protected ImageProcessor<I> imProcessor;


    private String id;

    @Deprecated
    public PictureBoardModel() {
    }

    /**
     * The disc has to be set first because the data paths are read from its build params;
     * init(count) then sizes the arrays. A minimum length of 0 enables Done at once, and a repeat
     * limit of 0 makes isEnabled skip the repeat check.
     */
    public PictureBoardModel(ImageProcessor<I> imProcessor, int count, PeigStoreDisc disc) {
        Log.d("PictureBoardUtils", "Create PictureBoardModel");
        this.disc = disc;
        buildParams = disc.getPeigParams();
        init(buildParams);
        init(count);
        this.imProcessor = imProcessor;
        PeigLocalSecurityProfile securityProfile = new PeigLocalSecurityProfile();
        securityProfile.setLocalFactorMinPwdLength(0);
        securityProfile.setLocalFactorPwdRepeatDisabled(0);
        setSecurityProfile(securityProfile);
    }

    public PEIG_buildParams getBuildParams() {
        return buildParams;
    }

    
    @Override
    public void map(MappedObject map) {
        // Only the path and hash of each real slot plus the id are mapped; images are reloaded
        // from their paths when first read.
        List<PictureSaveLoad> store = new ArrayList<PictureSaveLoad>();
        for(int i = 0; i<paths.length; i++) {
            store.add(new PictureSaveLoad(paths[i], hashes[i]));
        }
        map.add("store", store);
        map.add("id", id);
    }
    
    @Override
    public void unmap(MappedObject map) {
        List<PictureSaveLoad> store = map.getList("store", PictureSaveLoad.class);
        PictureBoardModel<I> model = this;
        // Resizes every per-slot array to the stored count and builds a fresh shuffler and empty
        // chosen list.
        model.init(store.size());
        for(int i=0; i<model.paths.length; i++) {
            PictureSaveLoad picture = store.get(i);
            model.paths[i] = picture.path;
            model.hashes[i] = picture.hash;
        }
        // getId() is evaluated as the argument, so a UUID is generated here if this object has no
        // id yet.
        model.id = map.getString("id", getId());
    }
    
    public void init(PEIG_buildParams buildParams) {
        // Both locations come from the data path; the id list lives at dataPath + "PBM-LIST", with
        // its backup at that name plus ".sec".
        PIC_BOARDS_LIST_TXT = buildParams.getDataPath()+"PBM-LIST";
        PIC_PATH = buildParams.getDataPath();
    }

    // The prefix is resolved once from the first build params passed in and cached.
    private String getPIC_BOARD_MODEL_PREFIX(PEIG_buildParams buildParams) {
        if(PIC_BOARD_MODEL_PREFIX == null) {
            PIC_BOARD_MODEL_PREFIX = buildParams.getDataPath()+"PBM-";
        }
        return PIC_BOARD_MODEL_PREFIX;
    }

    public boolean exists(String id, PeigStoreDisc disc) {
        // True when either the primary or the backup model file is present.
        return (PeigStoreUtils.exists(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams())+id, disc) || PeigStoreUtils.exists(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams())+id+PIC_BOARD_MODEL_BACKUP_SUFFIX, disc));
    }

    /**
     *
     * @return Success of load
     */
    public boolean load(String path) {
        PictureBoardModel model;

        // The primary copy is tried first; a hit on the backup also rewrites the primary from it.
        model = PeigStoreUtils.load(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams())+path, PictureBoardModel.class, disc);
        if(model == null){
            model = PeigStoreUtils.load(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams())+path+PIC_BOARD_MODEL_BACKUP_SUFFIX, PictureBoardModel.class, disc);
            if(model != null) {
                PeigStoreUtils.store(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + path, model, disc);
            }
        }
        if (model != null) {
            // Copies this model's count entries of paths and hashes, so the loaded model must have
            // at least that many slots. The new shuffle then gives a fresh display order.
            com.dralenia.util.System.arraycopy(model.paths, 0, paths, 0, paths.length);
            com.dralenia.util.System.arraycopy(model.hashes, 0, hashes, 0, hashes.length);
            shuffle();
            return true;
        }
        return false;
    }

    public static <I> PictureBoardModel<I> deserialized(ImageProcessor<I> imProcessor, String ser){
        // The mapped form carries no image processor, so it is attached after deserializing, along
        // with a new display order.
        PictureBoardModel<I> model = Serializer.deserialize(ser, PictureBoardModel.class);
        if(model != null) {
            model.shuffle();
            model.imProcessor = imProcessor;
        }
        return model;
    }

    public static <I> String serialized(PictureBoardModel<I> model){
        return Serializer.serialize(model);
    }

    public void create(String id){
        // A new board starts in system mode with random system pictures.
        setId(id);
        toggle(SYSTEM_MODE);
    }

    public boolean store() throws IOException {
        // Locks on the model, the same lock delete takes, so a store and a delete of one board do
        // not interleave.
        synchronized (this){
            boolean ret = false;

            Log.d(TAG, "Model to be stored.");
            for (int i=0; i < paths.length; i++) {
                // Each slot must first have its image saved under a storage path and hold a
                // non-empty hash; one failing slot ends the method with false before any model
                // file is written.
                String path = makeStoragable(i);
                byte[] hash = checkedHash(i);
                boolean isStorablePath = isStoragePath(path);
                boolean isStorableHash = isStorableHash(hash);
                if(!isStorablePath || !isStorableHash) {
                    Log.d(TAG, "Model is not full filled! Do not store.");
                    return false;
                }
            }
            // Primary and backup are written independently, and after each write the id is added
            // and the list saved. For example, if the primary write fails but the backup succeeds,
            // the result is still true and load later recovers from the backup.
            boolean success = PeigStoreUtils.store(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + getId(), this, disc);
            if(success){
                addId(getId());
                success &= storeIds();
            }

            boolean backupSuccess = PeigStoreUtils.store(getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + getId() + PIC_BOARD_MODEL_BACKUP_SUFFIX, this, disc);
            if(backupSuccess){
                addId(getId());
                backupSuccess &= storeIds();
            }

            if(success || backupSuccess){
                ret = true;
            }
            return ret;
        }
    }

    public List<String> getAllIds(PeigStoreDisc disc) {
        // Order of lookup: primary list file, then backup (restoring the primary from it), then an
        // empty list. The disc argument matters only on this first load.
        if(ids == null) {
            if(PeigStoreUtils.exists(PIC_BOARDS_LIST_TXT, disc)) {
                PictureBoardModel.IdsSaveLoad idsSaveLoad = PeigStoreUtils.load(PIC_BOARDS_LIST_TXT, PictureBoardModel.IdsSaveLoad.class, disc);
                ids = idsSaveLoad != null ? idsSaveLoad.getIds() : null;
            }

            if(ids == null){
                if(PeigStoreUtils.exists(PIC_BOARDS_LIST_TXT+PIC_BOARD_MODEL_BACKUP_SUFFIX, disc)) {
                    PictureBoardModel.IdsSaveLoad idsSaveLoad = PeigStoreUtils.load(PIC_BOARDS_LIST_TXT+PIC_BOARD_MODEL_BACKUP_SUFFIX, PictureBoardModel.IdsSaveLoad.class, disc);
                    ids = idsSaveLoad != null ? idsSaveLoad.getIds() : null;
                    if(ids != null) {
                        PeigStoreUtils.store(PIC_BOARDS_LIST_TXT, new IdsSaveLoad(ids), disc);
                    } else {
                        ids = new ArrayList<String>();
                    }
                }
                else{
                    ids = new ArrayList<String>();
                }
            }
        }
        return ids;
    }

    /**
     * Changes only the in-memory list; storeIds must run to persist it. A duplicate id leaves the
     * list as it was and returns false.
     */
    public boolean addId(String id) {
        getAllIds(disc);
        for(String tmp : ids) {
            if(tmp.equals(id)) {
                return false;
            }
        }
        ids.add(id);
        return true;
    }

    public boolean storeIds() {
        PictureBoardModel.IdsSaveLoad tmp = new PictureBoardModel.IdsSaveLoad(ids);
        boolean success = false;
        // Both copies are attempted, and the result is true if either write succeeded.
        success |= PeigStoreUtils.store(PIC_BOARDS_LIST_TXT, tmp, disc);
        success |= PeigStoreUtils.store(PIC_BOARDS_LIST_TXT+PIC_BOARD_MODEL_BACKUP_SUFFIX, tmp, disc);
        return success;
    }

    public static boolean delete(PictureBoardModel<?> model, PeigStoreDisc disc) throws IOException {
        // Each stored picture's primary and backup are deleted, but only the primary result counts
        // toward success.
        synchronized (model){
            Log.d(TAG, "Model to be deleted.");
            boolean success = true;
            for (String path : model.paths) {
                if(model.isStoragePath(path)) {
                    success &= PeigStoreUtils.delete(model.PIC_PATH + path, disc);
                    PeigStoreUtils.delete(model.PIC_PATH + path + model.PIC_BOARD_MODEL_BACKUP_SUFFIX, disc);
                }
            }
            // The non-short-circuit & means the model file delete is tried even after a picture
            // delete failed, while modelDeleted still comes out false.
            boolean modelDeleted = success & PeigStoreUtils.delete(model.getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + model.getId(), disc);
            if(modelDeleted){
                PeigStoreUtils.delete(model.getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + model.getId() + model.PIC_BOARD_MODEL_BACKUP_SUFFIX, disc);
                ids.remove(model.getId());
                return model.storeIds();
            }
            else {
                // When the primary model could not be removed, the id is still dropped if the
                // backup model delete succeeds.
                if(PeigStoreUtils.delete(model.getPIC_BOARD_MODEL_PREFIX(disc.getPeigParams()) + model.getId() + model.PIC_BOARD_MODEL_BACKUP_SUFFIX, disc)){
                    ids.remove(model.getId());
                    return model.storeIds();
                }
            }
            return modelDeleted;
        }
    }

    public void deleteIds(String id, PeigStoreDisc disc) {
        getAllIds(disc);
        // Only the first match is removed, and returning right after the removal keeps the
        // for-each from continuing over the modified list. An absent id writes nothing.
        for(String tmp : ids) {
            if(tmp.equals(id)) {
                ids.remove(tmp);
                storeIds();
                return;
            }
        }
    }

    public void setData(byte[] im, byte[] hash, int pos) {
        // pos is a display position. The null path marks the picture as unsaved until store gives
        // it a storage path, and the null hash is computed on first use.
        setData(null, imProcessor.createImage(im, PictureBoardModel.STORE_DIMENSION), hash, pos);
    }

    public ArrayList<I> getImages() {
        // Images come back in display order, and each one may be loaded from its path on the way.
        ArrayList<I> ret = new ArrayList<I>();
        for(int i=0; i<count; i++){
            ret.add(getImageAt(i));
        }
        return ret;
    }



    public I getImageAt(int pos) {
        // Maps the display position to its real slot before the lazy load; pos outside 0..count-1
        // throws ArrayIndexOutOfBoundsException.
        return checkedImage(getShuffledIndex(pos));
    }

    public byte[] getHashAt(int pos) {
        return checkedHash(getShuffledIndex(pos));
    }

    public int getCount(){
        return count;
    }

    public void shuffle() {
        // Only the display order changes; the per-slot arrays stay put, and chosen still refers to
        // the same pictures.
        shuffler = CoreUtils.shuffleArray(shuffler);
    }

    public void update(int pos) {
        // Replaces one displayed picture in the board's current mode; PIN_MODE has no case, so a
        // pin board stays unchanged.
        switch (getMode()) {
            case SYSTEM_MODE:
                setRandomFromSystemAt(pos);
                break;
            case USER_MODE:
                setPersonalAt(pos);
                break;
        }
    }

    public void update(int pos, I image) {
        // Clearing path and hash means the hash is recomputed from the new image, and store saves
        // the image under a storage path.
        setData(null, image, null, pos);
    }

    public String getId() {
        if(id == null){
            try {
                // If generation throws, the exception is logged and null is returned, and the next
                // call tries again.
                id = PeigCryptoServices.generateUUID();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return id;
    }

    void setId(String id){
        this.id = id;
    }

    public void randomize() {
        // Any mode other than system, including pin, is refilled with random personal images.
        if (isSystemMode()) {
            initRandomFromSystem();
        } else {
            initRandomPersonal();
        }
    }

    public void toggle(int mode) {
        // Pending taps are dropped first; their concatenated hashes are discarded.
        resetChosen();
        switch (mode) {
            case PIN_MODE:
                initPin();
                break;
            case SYSTEM_MODE:
                initRandomFromSystem();
                shuffle();
                break;
            case USER_MODE:
                // Stored personal images for this id are tried first, and random personal images
                // are used only if no slot could be loaded.
                if(!loadPersonalFromStorage()){
                    initRandomPersonal();
                }
                break;
        }
    }

    public void addChosen(int chosen_btn) {
        // The tap's display position is turned into its real slot so the choice survives later
        // reshuffles.
        int real_button_id = getShuffledIndex(chosen_btn);
        chosen.add(real_button_id);
    }

    public void addRealChosen(int chosen_btn) {
        chosen.add(chosen_btn);
    }

    public void delLastChosen(){
        if(chosen.size() > 0){
            chosen.remove(chosen.size()-1);
        }
    }

    public int getChosenCount() {
        return chosen.size();
    }

    /**
     * With repeat limit R, the check runs once at least R taps exist: it passes if any of the last
     * R taps differs from this button's real slot. For example, with R = 2, chosen [3, 5, 5] and
     * this button at real slot 5, both recent taps match, so a third 5 in a row is refused. The
     * tap must also keep the length below the maximum.
     */
    public boolean isEnabled(int chosen_btn) {
        if(localSecurityProfile == null){
            return false;
        }
        int real_button_id = getShuffledIndex(chosen_btn);
        boolean repeat_test = true;
        if(chosen.size() >= localSecurityProfile.getLocalFactorPwdRepeatDisabled()){
            repeat_test = (localSecurityProfile.getLocalFactorPwdRepeatDisabled()) == 0;
            for(int i = chosen.size()-localSecurityProfile.getLocalFactorPwdRepeatDisabled(); i < chosen.size(); i++) {
                if(!chosen.get(i).equals(real_button_id)){
                    repeat_test = true;
                    break;
                }
            }
        }
        boolean maxLength = chosen.size() < localSecurityProfile.getLocalFactorMaxPwdLength();

        return repeat_test && maxLength;
    }

    public boolean isDoneEnabled() {
        if(localSecurityProfile == null){
            return false;
        }
        return chosen.size() >= localSecurityProfile.getLocalFactorMinPwdLength();
    }

    public byte[] resetChosen() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Hashes are joined in tap order; if each is n bytes, four taps give 4n bytes. Slots whose
        // hash cannot be computed add nothing.
        for(Integer id : chosen) {
            byte [] hash = checkedHash(id);
            if(hash != null) {
                baos.write(hash, 0, hash.length);
            }
        }
        chosen.clear();

        // Returns null when nothing was written, and the list is cleared in every case.
        return baos.size() <= 0 ? null : baos.toByteArray();
    }

    public void setSecurityProfile(PeigLocalSecurityProfile securityProfile) {
        this.localSecurityProfile = securityProfile;
    }

    private void initPin() {
        // pin_01.png up to the count-th pin name are placed by display position.
        String[] tmp = getPaths(0, count);
        for (int i = 0; i < tmp.length; i++) {
            Log.d(TAG, "Loading image of path: " + tmp[i]);
            setData(tmp[i], i);
        }
    }

    private void initRandomFromSystem() {
        String[] tmp = getPaths(1, SYSTEM_PICTURES_COUNT);
        // Picks count distinct indices out of the 16 system pictures; when count equals 16 they
        // keep their natural order.
        int [] positions = generateRandomNumbers(count, tmp.length);
        String[] selected_tmp = new String[positions.length];
        for (int i = 0; i < selected_tmp.length; i++) {
            selected_tmp[i] = tmp[positions[i]];
        }

        for (int i = 0; i < selected_tmp.length; i++) {
            Log.d(TAG, "Loading image of path: " + selected_tmp[i]);
            setData(selected_tmp[i], i);
        }
    }

    private void initRandomPersonal() {
        I[] tmp = imProcessor.getRandomPersonal(count, PictureBoardModel.STORE_DIMENSION);
        // A null result leaves every slot as it was.
        if(tmp != null) {
            for(int i = 0; i < tmp.length; i++) {
                setData(null, tmp[i], null, i);
            }
        }
        else{
            Log.d(TAG, "Loaded pictures are null!");
        }
    }

    private void setData(String path, int pos) {
        // The image is fetched immediately, and the hash is cleared so it is recomputed for the
        // new picture.
        setData(path, fetchImage(path), null, pos);
    }

    private void setData(String path, I image, byte [] hash, int pos) {
        // pos is a display position; all three arrays are written at the mapped real slot
        // together, so path, image and hash stay paired.
        int shuffledPos = getShuffledIndex(pos);
        paths[shuffledPos] = path;
        images[shuffledPos] = image;
        hashes[shuffledPos] = hash;
    }

    private I fetchImage(String path) {
        // Pin and system names load as system images. For storage names the backup is tried when
        // the primary is missing, and a found backup is saved back as the primary. Any other path,
        // including null, throws.
        if(isPinPath(path) || isSystemImagePath(path)) {
            return imProcessor.loadSystemImage(path);
        }
        else if(isStoragePath(path)){
            I image = imProcessor.loadStorageImage(path);
            if(image== null){
                image = imProcessor.loadStorageImage(path+PIC_BOARD_MODEL_BACKUP_SUFFIX);
                if(image != null){
                    imProcessor.saveStorageImage(path, image);
                }
            }
            return image;
        }
        throw new RuntimeException("Bad path");
    }

    private void init(int count) {
        this.count = count;
        paths = new String[count];
        // Generic arrays cannot be created directly, so an Object array is cast to I[].
        images = (I[])new Object[count];
        hashes = new byte[count][];

        shuffler = new int[count];
        // Starts from the identity permutation before shuffling.
        for(int i=0; i<shuffler.length; i++) {
            shuffler[i]=i;
        }
        shuffle();
        chosen = new ArrayList<Integer>();
    }

    public int getShuffledIndex(int pos) {
        return shuffler[pos];
    }

    private void setPersonalAt(int pos) {
        // The new personal image has no path or hash, so it is saved and hashed later.
        setData(null, imProcessor.getPersonal(PictureBoardModel.STORE_DIMENSION), null, pos);
    }

    private void setRandomFromSystemAt(int pos) {
        String[] tmp = getPaths(1, SYSTEM_PICTURES_COUNT);
        // With a board as large as the system set, no unused system picture remains, so the slot
        // is left as is.
        if(tmp.length == count){
            return;
        }
        Random r = new Random();
        // Collects the names already on the board, then draws at random until an unused one comes
        // up. For example, a board of 9 has 7 remaining candidates.
        Set<String> used = new HashSet<String>(paths.length *2);
        for(int i=0; i<paths.length; i++) {
            used.add(paths[i]);
        }
        int tmpIndex = r.nextInt(tmp.length);
        while (used.contains(tmp[tmpIndex])) {
            tmpIndex = r.nextInt(tmp.length);
        }
        setData(tmp[tmpIndex], pos);
    }

    private int[] generateRandomNumbers(int count, int scope) {
        Random r = new Random();
        int[] res = new int[count];
        Set<Integer> used = new HashSet<Integer>();

        // When count equals scope every index is needed, so identity is returned without drawing.
        boolean order = scope == count;

        for(int i=0; i<count; i++) {
            if(order){
                res[i] = i;
            }
            else {
                // Rejection sampling: a draw already used is repeated until a new value appears,
                // giving count distinct values in [0, scope).
                int tmp = r.nextInt(scope);
                while (used.contains(tmp)) {
                    tmp = r.nextInt(scope);
                }
                res[i] = tmp;
                used.add(res[i]);
            }
        }

        return res;
    }

    private boolean loadPersonalFromStorage() {
        boolean success = false;
        for(int i=0; i<count; i++) {
            // Real slot i is loaded from storage name i directly, without the shuffler, matching
            // how makeStoragable names slots. Returns true if any slot loaded.
            success |= loadPersonalFromStorage(getPath(2, i), i);
        }
        return success;
    }

    private boolean loadPersonalFromStorage(String path, int pos) {
        I image = imProcessor.loadStorageImage(path);
        // The hash is always cleared; a missing image also clears the slot's path and image.
        hashes[pos] = null;
        if(image != null) {
            paths[pos] = path;
            images[pos] = image;
            return true;
        }
        else{
            paths[pos] = null;
            images[pos] = null;
        }
        return false;
    }

    private String makeStoragable(int pos) throws IOException {
        // The image is saved to both primary and backup, and the path is switched if either save
        // worked. If both fail the old path is returned, and store then refuses.
        if(!isStoragePath(paths[pos])) {
            I image = images[pos];
            String path = getPath(2, pos);

            boolean status = imProcessor.saveStorageImage(path, image);
            status |= imProcessor.saveStorageImage(path+PIC_BOARD_MODEL_BACKUP_SUFFIX, image);
            Log.d(TAG, "Checkd path success: " + status);
            if (status) {
                paths[pos] = path;
            }
        }
        return paths[pos];
    }

    private String [] getPaths(int mode, int limit) {
        // Holds the first limit names for the mode, built from index 0 upward.
        String [] ret = new String [limit];
        for(int i = 0; i < ret.length; i++) {
            ret[i]= getPath(mode, i);
        }
        return ret;
    }

    private String getPath(int mode, int i) {
        // One-based two-digit suffix: i = 0 gives "01", i = 8 gives "09", i = 9 gives "10". Mode 2
        // yields PBM_IC-<id>-01.png and so on.
        String suffix = (i < 9 ? "0" : "")+(i+1);
        if(mode == 2) {
            return IMAGE_STORAGE_PREFIX + getId() +"-"+suffix+ ".png";
        }
        else{
            return PREFIXES[mode] +suffix+ ".png";
        }
    }

    private I checkedImage(int pos) {
        // A slot with neither path nor image stays null.
        if(images[pos] == null && paths[pos] != null){
            images[pos] = fetchImage(paths[pos]);
        }
        return images[pos];
    }

    private byte[] checkedHash(int pos) {
        // The hash covers the image data under the current security profile. On failure it is
        // logged and left null, so the next call retries and store refuses the model.
        if(hashes[pos] == null){
            I image = checkedImage(pos);
            try {
                hashes[pos] = PeigCoreMath.createLocalFactorHash(imProcessor.getImageData(image), localSecurityProfile);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        return hashes[pos];
    }

    public int getMode(){
        // Only real slot 0 decides the mode; a null or unrecognised path there counts as user
        // mode.
        if(isSystemImagePath(paths[0])){
            return SYSTEM_MODE;
        }
        else if(isPinPath(paths[0])){
            return PIN_MODE;
        }
        else {
            return USER_MODE;
        }
    }

    public boolean isFullFilled(){
        for(int i = 0; i< paths.length; i++){
            // A slot counts as filled when it has either a path or an image.
            if(paths[i] == null && images[i] == null){
                return false;
            }
        }
        return true;
    }

    private boolean isSystemMode() {
        return getMode() == SYSTEM_MODE;
    }

    private boolean isPinPath(String path) {
        return path !=null && path.startsWith(IMAGE_PIN_PREFIX);
    }

    private boolean isSystemImagePath(String path) {
        return path !=null && path.startsWith(IMAGE_SYSTEM_PREFIX);
    }

    private boolean isStoragePath(String path) {
        return  path != null && path.startsWith(IMAGE_STORAGE_PREFIX);
    }

    private static boolean isStorableHash(byte [] hash) {
        return hash != null && hash.length > 0;
    }

    public void checkUnused(PeigCoreStore store, PeigCoreIOEnv ioEnv){
        try {
            // Starts from every known board id and removes each one referenced by a
            // picture-keyboard local factor record. What remains is reported through ioEnv, the
            // list is saved if anything remained, and any exception ends the method silently.
            HashSet<String> unusedIds = new HashSet<String>(getAllIds(store.getPeigStoreDisc()));
            Iterator<PeigLocalFactorMemRecord> it = store.getLf().iterator();
            while(it.hasNext()){
                PeigLocalFactorMemRecord lf = it.next();
                for (PeigLocalFactorBaseRecord lfBaseRecord : lf.getLFRecord()) {
                    if (lfBaseRecord.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                        String id = lfBaseRecord.getLfInternalId();
                        unusedIds.remove(id);
                    }
                }
            }
            for (String id : unusedIds) {
                boolean success = ioEnv.localFactorDeleted(id);
                Log.d(TAG, "Picture board with id: "+id+" deleted "+(success ? "successfully." : "unsuccessfully."));
            }

            if(unusedIds.size() > 0){
                storeIds();
            }
        }
        catch (Exception e) {
            return;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        // Paths are listed in real slot order, not display order.
        for(int i=0; i<paths.length; i++) {
            if(i!=0){
                s.append(", ");
            }
            s.append(paths[i]);
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Mapped wrapper for the board id list, written to both the list file and its backup.
     */
    public static final class IdsSaveLoad implements Mapable {
        private List<String> ids = new ArrayList<String>();

        public IdsSaveLoad(){

        }

        public IdsSaveLoad(List<String> ids){
            this.ids = ids;
        }

        @Override
        public void map(MappedObject map) {
            map.add("ids", ids);
        }

        @Override
        public void unmap(MappedObject map) {
            // The current list is passed along with the key, so one that was set before unmapping
            // is kept in the call.
            ids = map.getList("ids", String.class, ids);
        }

        public List<String> getIds(){
            return ids;
        }
    }

    /**
     * Mapped form of one slot: only its path and hash, as written by map and read back by unmap.
     */
    public static final class PictureSaveLoad implements Mapable {
        private String path;
        private byte [] hash;

        public PictureSaveLoad(){

        }

        private PictureSaveLoad(String path, byte [] hash){
            this.path = path;
            this.hash = hash;
        }

        @Override
        public void map(MappedObject map) {
            map.add("path", path);
            map.add("hash", hash);
        }

        @Override
        public void unmap(MappedObject map) {
            this.path = map.getString("path");
            this.hash = map.getByteArray("hash");
        }
    }


}

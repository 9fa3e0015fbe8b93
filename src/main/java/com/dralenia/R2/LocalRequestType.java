/*
 * Holds the fields of an outgoing request: target URL, version, message, index, two byte arrays
 * and a growing list of parameter entries. Setters store the given references without copying or
 * checks, and getters return them directly, so arrays are shared with callers.
 */
package com.dralenia.R2;

import com.dralenia.iface.LocalParameterType;

public class LocalRequestType {
   private String aimUrl;
   private byte[] authId;
   private String localIndex;
   private String localMessage;
   private LocalParameterType[] localParameters;
   private byte[] replicaKey1;
   private String version;

   public String getVersion() {
      return this.version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getAimUrl() {
      return this.aimUrl;
   }

   public void setAimUrl(String aimUrl) {
      this.aimUrl = aimUrl;
   }

   public byte[] getAuthId() {
      return this.authId;
   }

   public void setAuthId(byte[] authId) {
      this.authId = authId;
   }

   public byte[] getReplicaKey1() {
      return this.replicaKey1;
   }

   public void setReplicaKey1(byte[] replicaKey1) {
      this.replicaKey1 = replicaKey1;
   }

   public String getLocalMessage() {
      return this.localMessage;
   }

   public void setLocalMessage(String localMessage) {
      this.localMessage = localMessage;
   }

   public String getLocalIndex() {
      return this.localIndex;
   }

   public void setLocalIndex(String localIndex) {
      this.localIndex = localIndex;
   }

   public LocalParameterType[] getLocalParameters() {
      return this.localParameters;
   }

   public void setLocalParameters(LocalParameterType[] localParameters) {
      this.localParameters = localParameters;
   }

   /**
    * Appends by copying into a new array one slot longer, so each call costs time linear in the
    * current length; for example, three entries become a four-slot array with the new one at index
    * 3. A null argument is appended like any other, and an array held from an earlier getter call
    * does not see the new entry.
    */
   public void addLocalParameters(LocalParameterType type) {
      // Only a null array starts fresh; an empty array takes the copy path with length 0 and ends
      // with one entry.
      if (this.localParameters == null) {
         this.localParameters = new LocalParameterType[]{type};
      } else {
         int length = this.localParameters.length;

         try {
            LocalParameterType[] types = new LocalParameterType[length + 1];

            for(int i = 0; i < length; ++i) {
               types[i] = this.localParameters[i];
            }

            types[length] = type;
            this.localParameters = types;
         } catch (Exception e) {
            ;
         }
      }

   }
}

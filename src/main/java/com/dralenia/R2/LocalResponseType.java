/*
 * Holds a response's version, message, status string and a byte array, with getters and setters
 * that store and return the same references unchanged.
 */
package com.dralenia.R2;

public class LocalResponseType {
   private String localMessage;
   /**
    * The setter keeps the caller's array, so later changes to it show through the getter.
    */
   private byte[] replicaKey2;
   private String statusPeig;
   private String version;

   public String getVersion() {
      return this.version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public byte[] getReplicaKey2() {
      return this.replicaKey2;
   }

   public void setReplicaKey2(byte[] replicaKey2) {
      this.replicaKey2 = replicaKey2;
   }

   public String getStatusPeig() {
      return this.statusPeig;
   }

   public void setStatusPeig(String statusPeig) {
      this.statusPeig = statusPeig;
   }

   public String getLocalMessage() {
      return this.localMessage;
   }

   public void setLocalMessage(String localMessage) {
      this.localMessage = localMessage;
   }
}

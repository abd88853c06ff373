/*
 * Reports the device's lock-screen, storage-encryption and biometric state, and stores string
 * values encrypted in a private preferences file. setData and getData each fetch the AES key
 * through getKey, which generates it in the Android key store under a fixed alias the first time,
 * so no setup call is needed before the first write. A stored value is the IV followed by AES-GCM
 * cipher text, Base64-encoded, and getData takes it apart in the same order.
 */
package com.mibedor.ambra.services

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class Security {
    companion object {
        private const val KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "ambra_credentials"
        private const val PREFERENCES = "ambra_secure"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        fun isDeviceSecured(context: Context): Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isDeviceSecure
        }

        private fun encryptionStatus(context: Context): Int {
            val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            return policyManager.storageEncryptionStatus
        }

        /**
         * True for encryption with the user's credentials; the default key does not count.
         */
        fun isDeviceEncryptionEnabled(context: Context): Boolean {
            val status = encryptionStatus(context)
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                    status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
        }

        fun isDeviceEncryptionUsingDefaultKey(context: Context): Boolean {
            // A status of ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY makes this true and
            // isDeviceEncryptionEnabled false, so the two are never both true.
            return encryptionStatus(context) == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
        }

        fun supportsAnyBiometrics(context: Context, fingerprintManager: FingerprintManager?): Boolean {
            // From Android Q the platform BiometricManager answers and the fingerprintManager
            // argument is ignored; before Q, a null manager, missing hardware or no enrolled
            // fingerprint all give false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val biometricManager = context.getSystemService(BiometricManager::class.java)
                return biometricManager?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            }
            return fingerprintManager?.let { it.isHardwareDetected && it.hasEnrolledFingerprints() } ?: false
        }

        /**
         * The AES key kept in the device key store, made on first use.
         */
        private fun getKey(): SecretKey {
            val keyStore = KeyStore.getInstance(KEY_STORE)
            // The key store must be loaded before the alias can be looked up; null means no load
            // parameters.
            keyStore.load(null)
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
            // The key allows only GCM with no padding, which matches TRANSFORMATION; the key store
            // refuses a Cipher.init that asks for another mode or padding.
            keyGenerator.init(KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            return keyGenerator.generateKey()
        }

        private fun preferences(context: Context) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        /**
         * Stores the value encrypted, as Base64 of the IV followed by the cipher text.
         */
        fun setData(context: Context, key: String, value: String) {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the key store picks a fresh random one on every call, and
            // setData reads it back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getKey())
            // doFinal returns the cipher text with the 16-byte GCM tag appended, so a 5-byte UTF-8
            // value gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            val data = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            preferences(context).edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit()
        }

        /**
         * Null when nothing is stored under key; throws when the key store cannot decrypt it.
         */
        fun getData(context: Context, key: String): String? {
            val stored = preferences(context).getString(key, null) ?: return null
            val data = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first 12 bytes are read as the IV, the length the key store gives a GCM IV, and
            // the tag is taken as 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, data, 0, 12))
            // The remaining bytes, tag included, are decrypted, and doFinal throws when the tag
            // does not match the key or the data.
            return String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
        }

        fun removeData(context: Context, key: String) {
            preferences(context).edit().remove(key).commit()
        }
    }
}

package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.security.utils.CUtils;

final class NativeLibraryLoader {

    // Loads the library only if its checksum is one of the known checksums, throws otherwise.
    public static void loadVerifiedLibrary(Context context, String libName){

        // System.mapLibraryName adds the platform prefix and suffix, so on Android libName "foo"
        // gives nativeLibraryDir + "/libfoo.so".
        String libPath = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libName);

        String checksum = CUtils.nMS(libPath);

        // A null checksum is reported as a missing library, and nothing is loaded.
        if(checksum == null){
            throw new IllegalStateException("Library not found:"+libName);
        }

        boolean exists = false;

        for(String[] libNameList: LibraryChecksums.libraryChecksums){
            for(String checksumToTest : libNameList){
                // The letter case of the checksum string does not matter for the match.
                if(checksumToTest.equalsIgnoreCase(checksum)){
                    exists = true;
                    break;
                }
            }
        }

        if(!exists){
            throw new IllegalStateException("Unexpected library: "+libName);
        }

        System.loadLibrary(libName);
    }


    // Loads the library if present and its checksum is a known one; reports whether it is.
    public static boolean loadLibraryIfVerified(Context context, String libName){

        // Stays true when no checksum is obtained. In that case nothing is loaded and the method
        // still returns true.
        boolean verified = true;

        String libPath = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libName);

        String checksum = CUtils.nMS(libPath);

        if(checksum != null){

            verified = false;

            for(String[] libNameList: LibraryChecksums.libraryChecksums){
                for(String checksumToTest : libNameList){
                    if(checksumToTest.equalsIgnoreCase(checksum)){
                        verified = true;
                        break;
                    }
                }
            }

            // Loads the same file whose checksum was just computed, and only when that checksum is
            // a known one. The return value reports the result of the check.
            if(verified){
                HSSLog.d("HSSLibraryLoader", "loading "+libPath);
                System.load(libPath);
            }
        }

        return verified;
    }
}

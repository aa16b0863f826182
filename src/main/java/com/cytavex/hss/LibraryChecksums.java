/*
 * Keeps the default native-library checksums as one static table of three sets, each a flat list
 * of file-name and checksum pairs in alphabetical order by name. The shown code only declares this
 * data; picking a set and comparing a checksum to a file is left to the code that reads the table.
 */
package com.cytavex.hss;

// this class contains default checksum values
final class LibraryChecksums {
	/**
	 * In each inner array an even index holds a .so file name and the next odd index holds its
	 * checksum, so a set with n libraries has 2n strings. The first two sets list the same 21
	 * libraries. The third has 17, lacking liblgyar21, liblgyar22, liblgyvr16 and liblgyvr23, so a
	 * lookup by name must allow a missing entry. The field is static but neither final nor
	 * private, so any class in the package can replace the table or change its strings.
	 */
	static String[][] libraryChecksums = new String [][] {
		new String[] {
			"libavcodec.so","2a804f6ad41fb12cff19c0e5c41b48a2",
			"libavdevice.so","c0ca3e20ae6d794e2dd80a8a4df69fb2",
			"libavfilter.so","3087ff0b00b59528c8b010dd8a34a182",
			"libavformat.so","3ef25aff549ffcef43626569d2f22700",
			"libavutil.so","5924c7e45c99d11be7e4d0d8acd398ac",
			"libcrypto.so","487953d0eb45f202b1103ff82c873d88",
			"liblgyar21.so","8ca025e57657c0d7e8c01567c549e153",
			"liblgyar22.so","b0c7898ec78bcb93bddd36be669f030f",
			"liblgyarsles.so","e2fa3ee3564ed8e90089740a783c1a05",
			"liblgyhss.so","1320e5a5217fc39673ce55cfc4dff355",
			"liblgykeytool.so","fd4fd65116143cd628d6cbe0dcf307d2",
			"liblgymsdrm.so","3ba3332606c6b5c1d512fef34f8cfc63",
	 		"liblgyplayer.so","5bcdb502c1ce6abb7990d3257fd19e0c",
	 		"liblgys.so","62aa17e4aa60b1a525c00510b1638a7f",
			"liblgysplayer.so","70ed5cfe6e4af440edfde02b9eb9f16d",
			"liblgyvr16.so","f3672b3c9e814ab3659262bc032f011b",
			"liblgyvr23.so","ac8604430279d3d29f5de0f7b151c702",
			"liblgyvr40.so","9d147fb281cd76422ba41e5b140d9cc5",
			"libssl.so","8dc027b254630a85d1d9126007496329",
			"libswresample.so","3ec99f689e712c9398e90feddc6b9711",
			"libswscale.so","6b665f0f5069ca10f5f8fd2161922e30",
		},


	 	new String[] {
			"libavcodec.so","2efb08e7fa5e1553813f2dd2d33bd087",
			"libavdevice.so","99650013316b8b180f263ff3296a60f1",
			"libavfilter.so","1a07c35d362c373bc64b71d753466c61",
			"libavformat.so","1a78cd18c52918d20db2450908e4f844",
			"libavutil.so","29c9496974ec158caa072e6de2dcd1b2",
			"libcrypto.so","8d553c75d5370c2500cf25c9c1f22063",
			"liblgyar21.so","568880d41cafa8510db25e1b157490a2",
			"liblgyar22.so","14a8ab22ce2a7c1168bba9db62775215",
			"liblgyarsles.so","973a347bd63c2cf2736173c24cfd90ac",
			"liblgyhss.so","8b5034492b247e576c451ad76fcc71fc",
			"liblgykeytool.so","e78eae11e4b0b638bc9a0859bb70e382",
			"liblgymsdrm.so","4205a38e89920f4e99787739c76b3cd6",
	 		"liblgyplayer.so","35f12c1d281410e8457a0ac7a6294a68",
	 		"liblgys.so","74c2256cde53af952ea08c502cc899d6",
			"liblgysplayer.so","209c603810a0926fc778719a396a197b",
			"liblgyvr16.so","dc1b325c1e6bc82e77f9d6d9eb507f46",
			"liblgyvr23.so","febe9ad07e175a85062a990f16d4cfa8",
			"liblgyvr40.so","626567a79ce10b672635345458ec3aea",
			"libssl.so","5fc8d2cf7504a85efb12a9355b9d80ed",
			"libswresample.so","faadd520cedbe785173d9bd65c30d6f8",
			"libswscale.so","95b288229e8cfd5a205d1929aaad3d13",
	 	},
	 	
		new String[] {
			"libavcodec.so","a1aa109923bdebe9f8d428eade478903",
			"libavdevice.so","af33f3d168100765712a88c009f25b2f",
			"libavfilter.so","cafe904a91a0cb7b396fb56d00c96ac8",
			"libavformat.so","1704cca581735fdf6edbeba27512e067",
			"libavutil.so","1835d258643b7f6c358d4c1d134e2097",
			"libcrypto.so","7c8e90dd373ce79ff44c7d5f6462d200",
			"liblgyarsles.so","a401e4b191fa66294fb78ca919485109",
			"liblgyhss.so","ad615953d75ee1e9b9565dd282797aeb",
			"liblgykeytool.so","e50771cff7bf490646ffa9e837472d10",
			"liblgymsdrm.so","9a1566b35e23c76949b30b646742fff6",
	 		"liblgyplayer.so","33e44783cc372910cc911594cccd4546",
	 		"liblgys.so","b378b6c6622af20fd981764310ee0680",
			"liblgysplayer.so","997a0da7556dca3e7eeca22b0a8f2807",
			"liblgyvr40.so","7c433423fb7562a341451a25011a903b",
			"libssl.so","9072c4c17cfaee841dc0bc71b2403fad",
			"libswresample.so","0e6494a4e93d93210fec001820023c1d",
			"libswscale.so","cd572dd1b060c61eec4d29631125dc7c",
	 	},	

	};
	
	
	
}

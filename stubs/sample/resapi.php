<?xml version="1.0" encoding="utf-8"?>
<!-- Sample update list served by the update server stand-in for the start: the installed package at
     its installed versionCode, and one resource archive (res1.zip beside it) with its two files. -->
<update>
	<package>
		<name>com.zaltarix.guaji.uc</name>
		<version>43</version>
		<size>1</size>
		<url>http://updates.example/guaji.apk</url>
	</package>
	<resource>
		<name>res1.zip</name>
		<dir>com.zaltarix.guaji.uc/res</dir>
		<totalnum>2</totalnum>
		<size>358</size>
		<version>1</version>
		<url>http://updates.example/res1.zip</url>
		<res><resname>com.zaltarix.guaji.uc/res/map.txt</resname><size>21</size></res>
		<res><resname>com.zaltarix.guaji.uc/res/sound.txt</resname><size>23</size></res>
	</resource>
</update>

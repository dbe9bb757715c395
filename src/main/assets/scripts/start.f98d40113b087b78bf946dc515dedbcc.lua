-- start script shipped in the APK
print("happyfish start")

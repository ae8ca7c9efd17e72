/*
 * Supplies interface text in English, Hindi and Marathi to Compose screens, looked up by a string
 * key. The current language code travels down the composition through LocalLang; t reads it and
 * resolves one key through tr, and tRoles does the same for a list of role codes and joins the
 * results. tr never returns null. It falls back to the English text when the language has no
 * entry, and to the raw key when the key is unknown, so a missing translation shows up on screen
 * instead of crashing. The text table is a private, read-only map, so the only shared state is
 * whatever language code the nearest provider of LocalLang supplies.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

/**
 * Holds the language code that t and tRoles pass to tr as the inner lookup key. Screens with no
 * provider above them get "en". Because this is built with compositionLocalOf and not
 * staticCompositionLocalOf, a new provided value recomposes only the composables that read
 * current. A code with no column in the table, such as "fr", still works and shows the English
 * text for every key.
 */
val LocalLang: ProvidableCompositionLocal<String> = compositionLocalOf { "en" }

/**
 * Pairs each language code with a short label written in that language's own script. The first
 * item of each pair must match an inner key of the text table. A code added here without matching
 * table entries makes tr fall back to English for every key in that language.
 */
val LANGS = listOf("en" to "EN", "hi" to "हिं", "mr" to "मरा")

/** Interface texts by key, each in English, Hindi and Marathi. */
private val STRINGS: Map<String, Map<String, String>> = mapOf(
    "appName" to mapOf("en" to "Konkan Geoglyphs", "hi" to "कोंकण भू-चित्र", "mr" to "कोकण कातळशिल्पे"),
    "appSub" to mapOf("en" to "Field documentation", "hi" to "क्षेत्र प्रलेखन", "mr" to "क्षेत्र दस्तऐवजीकरण"),
    "govt" to mapOf("en" to "Government of Maharashtra", "hi" to "महाराष्ट्र शासन", "mr" to "महाराष्ट्र शासन"),
    "culture" to mapOf("en" to "Department of Cultural Affairs", "hi" to "सांस्कृतिक कार्य विभाग", "mr" to "सांस्कृतिक कार्य विभाग"),
    "poweredBy" to mapOf("en" to "Powered by", "hi" to "द्वारा संचालित", "mr" to "सहयोग"),
    "doa" to mapOf("en" to "Directorate of Archaeology and Museums, Maharashtra", "hi" to "पुरातत्व एवं संग्रहालय निदेशालय, महाराष्ट्र", "mr" to "पुरातत्त्व व वस्तुसंग्रहालये संचालनालय, महाराष्ट्र"),
    "signIn" to mapOf("en" to "Sign in", "hi" to "साइन इन", "mr" to "साइन इन"),
    "signOut" to mapOf("en" to "Sign out", "hi" to "साइन आउट", "mr" to "साइन आउट"),
    "mobile" to mapOf("en" to "Mobile number", "hi" to "मोबाइल नंबर", "mr" to "मोबाईल क्रमांक"),
    "password" to mapOf("en" to "Password", "hi" to "पासवर्ड", "mr" to "पासवर्ड"),
    "fullName" to mapOf("en" to "Your name", "hi" to "आपका नाम", "mr" to "आपले नाव"),
    "register" to mapOf("en" to "New here? Create an account", "hi" to "नए हैं? खाता बनाएं", "mr" to "नवीन आहात? खाते तयार करा"),
    "registerTitle" to mapOf("en" to "Create an account", "hi" to "खाता बनाएं", "mr" to "खाते तयार करा"),
    "pin" to mapOf("en" to "4-digit PIN", "hi" to "4 अंकों का पिन", "mr" to "4 अंकी पिन"),
    "pinAgain" to mapOf("en" to "PIN again", "hi" to "पिन दोबारा", "mr" to "पिन पुन्हा"),
    "newPin" to mapOf("en" to "New 4-digit PIN", "hi" to "नया 4 अंकों का पिन", "mr" to "नवीन 4 अंकी पिन"),
    "pinMismatch" to mapOf("en" to "The two PINs are not the same", "hi" to "दोनों पिन एक जैसे नहीं हैं", "mr" to "दोन्ही पिन सारखे नाहीत"),
    "forgotPin" to mapOf("en" to "Forgot PIN?", "hi" to "पिन भूल गए?", "mr" to "पिन विसरलात?"),
    "resetPinTitle" to mapOf("en" to "Reset your PIN", "hi" to "अपना पिन बदलें", "mr" to "तुमचा पिन बदला"),
    "resetPinHelp" to mapOf(
        "en" to "We text a 6-digit code to your number. The new PIN works in every Portalix app.",
        "hi" to "हम आपके नंबर पर 6 अंकों का कोड भेजेंगे। नया पिन सभी Portalix ऐप में चलेगा।",
        "mr" to "आम्ही तुमच्या क्रमांकावर 6 अंकी कोड पाठवू. नवीन पिन सर्व Portalix अ‍ॅप्समध्ये चालेल."),
    "pinChanged" to mapOf("en" to "PIN changed. Sign in with the new PIN.", "hi" to "पिन बदल गया। नए पिन से साइन इन करें।", "mr" to "पिन बदलला. नवीन पिनने साइन इन करा."),
    "sendCode" to mapOf("en" to "Send code", "hi" to "कोड भेजें", "mr" to "कोड पाठवा"),
    "smsCode" to mapOf("en" to "6-digit code from the SMS", "hi" to "SMS में आया 6 अंकों का कोड", "mr" to "SMS मधील 6 अंकी कोड"),
    "codeSent" to mapOf("en" to "Code sent to", "hi" to "कोड भेजा गया", "mr" to "कोड पाठवला"),
    "checkingPhone" to mapOf("en" to "Checking this phone…", "hi" to "इस फ़ोन की जांच हो रही है…", "mr" to "हा फोन तपासत आहोत…"),
    "alreadyAccount" to mapOf(
        "en" to "This number already has a Portalix account (used by other Acme apps). Sign in with its PIN, or reset the PIN.",
        "hi" to "इस नंबर का Portalix खाता पहले से है (अन्य Acme ऐप में)। उसके पिन से साइन इन करें या पिन बदलें।",
        "mr" to "या क्रमांकाचे Portalix खाते आधीच आहे (इतर Acme अ‍ॅप्समध्ये). त्याच्या पिनने साइन इन करा किंवा पिन बदला."),
    "adminSignIn" to mapOf("en" to "Admin sign-in", "hi" to "एडमिन साइन इन", "mr" to "अ‍ॅडमिन साइन इन"),
    "username" to mapOf("en" to "User name", "hi" to "यूज़र नाम", "mr" to "वापरकर्ता नाव"),
    "changePassword" to mapOf("en" to "New Admin password", "hi" to "नया एडमिन पासवर्ड", "mr" to "नवीन अ‍ॅडमिन पासवर्ड"),
    "changePasswordHelp" to mapOf(
        "en" to "The default password must be changed before you continue. Use at least 8 characters with a letter and a number.",
        "hi" to "आगे बढ़ने से पहले डिफ़ॉल्ट पासवर्ड बदलना होगा। कम से कम 8 अक्षर, एक अक्षर और एक अंक।",
        "mr" to "पुढे जाण्यापूर्वी मूळ पासवर्ड बदलावा लागेल. किमान 8 अक्षरे, एक अक्षर आणि एक अंक."),
    "currentPassword" to mapOf("en" to "Current password", "hi" to "मौजूदा पासवर्ड", "mr" to "सध्याचा पासवर्ड"),
    "newPassword" to mapOf("en" to "New password", "hi" to "नया पासवर्ड", "mr" to "नवीन पासवर्ड"),
    "people" to mapOf("en" to "People and roles", "hi" to "लोग और भूमिकाएं", "mr" to "लोक आणि भूमिका"),
    "peopleHelp" to mapOf(
        "en" to "Everyone starts as a Contributor. A person can hold several roles: tap a role to give it or take it away. Tick people to change roles for all of them at once.",
        "hi" to "हर कोई योगदानकर्ता के रूप में शुरू करता है। एक व्यक्ति की कई भूमिकाएँ हो सकती हैं: भूमिका देने या हटाने के लिए उस पर टैप करें। एक साथ कई लोगों की भूमिकाएँ बदलने के लिए उन्हें चुनें।",
        "mr" to "प्रत्येकजण योगदानकर्ता म्हणून सुरू होतो. एका व्यक्तीकडे अनेक भूमिका असू शकतात: भूमिका देण्यासाठी किंवा काढण्यासाठी तिच्यावर टॅप करा. अनेक जणांच्या भूमिका एकाच वेळी बदलण्यासाठी त्यांना निवडा."),
    "updateTitle" to mapOf("en" to "Update available", "hi" to "अपडेट उपलब्ध", "mr" to "अपडेट उपलब्ध"),
    "updateBody" to mapOf("en" to "A newer version of the app is ready:", "hi" to "ऐप का नया संस्करण तैयार है:", "mr" to "ॲपची नवीन आवृत्ती तयार आहे:"),
    "updateNow" to mapOf("en" to "Update now", "hi" to "अभी अपडेट करें", "mr" to "आता अपडेट करा"),
    "installNow" to mapOf("en" to "Install", "hi" to "इंस्टॉल करें", "mr" to "इन्स्टॉल करा"),
    "later" to mapOf("en" to "Later", "hi" to "बाद में", "mr" to "नंतर"),
    "updateFailed" to mapOf("en" to "Could not download the update. Please try again.", "hi" to "अपडेट डाउनलोड नहीं हो सका। फिर से प्रयास करें।", "mr" to "अपडेट डाउनलोड झाले नाही. पुन्हा प्रयत्न करा."),
    "checkUpdates" to mapOf("en" to "Check for updates", "hi" to "अपडेट जाँचें", "mr" to "अपडेट तपासा"),
    "upToDate" to mapOf("en" to "You have the latest version", "hi" to "आपके पास नवीनतम संस्करण है", "mr" to "तुमच्याकडे नवीनतम आवृत्ती आहे"),
    "appVersion" to mapOf("en" to "App version", "hi" to "ऐप संस्करण", "mr" to "ॲप आवृत्ती"),
    "routeStart" to mapOf("en" to "Tap the map at the start of the road (A).", "hi" to "मानचित्र पर सड़क की शुरुआत (A) पर टैप करें।", "mr" to "नकाशावर रस्त्याच्या सुरुवातीला (A) टॅप करा."),
    "routeEnd" to mapOf("en" to "Now tap the end point (B), at the geoglyph.", "hi" to "अब अंतिम बिंदु (B), कातळशिल्प के पास, टैप करें।", "mr" to "आता शेवटचा बिंदू (B), कातळशिल्पाजवळ, टॅप करा."),
    "routeAdding" to mapOf(
        "en" to "Tap the map to add a point where the road bends. Tap a point to remove it.",
        "hi" to "जहाँ सड़क मुड़ती है वहाँ बिंदु जोड़ने के लिए टैप करें। हटाने के लिए बिंदु पर टैप करें।",
        "mr" to "रस्ता जिथे वळतो तिथे बिंदू जोडण्यासाठी टॅप करा. काढण्यासाठी बिंदूवर टॅप करा."),
    "routeAdjust" to mapOf(
        "en" to "Drag any point to adjust it, or turn on Add point to trace the road.",
        "hi" to "बिंदु को खींचकर ठीक करें, या सड़क बनाने के लिए बिंदु जोड़ें चालू करें।",
        "mr" to "बिंदू ओढून दुरुस्त करा, किंवा रस्ता काढण्यासाठी बिंदू जोडा सुरू करा."),
    "addPoint" to mapOf("en" to "Add point", "hi" to "बिंदु जोड़ें", "mr" to "बिंदू जोडा"),
    "addingPoints" to mapOf("en" to "Adding points", "hi" to "बिंदु जोड़ रहे हैं", "mr" to "बिंदू जोडत आहे"),
    "useMyLocation" to mapOf("en" to "Use my location", "hi" to "मेरा स्थान", "mr" to "माझे स्थान"),
    "undo" to mapOf("en" to "Undo", "hi" to "पूर्ववत", "mr" to "पूर्ववत"),
    "noRoad" to mapOf("en" to "No road yet", "hi" to "अभी कोई सड़क नहीं", "mr" to "अद्याप रस्ता नाही"),
    "points" to mapOf("en" to "points", "hi" to "बिंदु", "mr" to "बिंदू"),
    "selectAll" to mapOf("en" to "Select all", "hi" to "सभी चुनें", "mr" to "सर्व निवडा"),
    "selected" to mapOf("en" to "selected", "hi" to "चुने गए", "mr" to "निवडले"),
    "rolesForSelected" to mapOf("en" to "Roles for selected people", "hi" to "चुने गए लोगों की भूमिकाएँ", "mr" to "निवडलेल्या व्यक्तींच्या भूमिका"),
    "addRoles" to mapOf("en" to "Add roles", "hi" to "भूमिकाएँ जोड़ें", "mr" to "भूमिका जोडा"),
    "removeRoles" to mapOf("en" to "Remove roles", "hi" to "भूमिकाएँ हटाएँ", "mr" to "भूमिका काढा"),
    "rolesAdded" to mapOf("en" to "Roles added", "hi" to "भूमिकाएँ जोड़ी गईं", "mr" to "भूमिका जोडल्या"),
    "rolesRemoved" to mapOf("en" to "Roles removed", "hi" to "भूमिकाएँ हटाई गईं", "mr" to "भूमिका काढल्या"),
    "skipped" to mapOf("en" to "Skipped", "hi" to "छोड़े गए", "mr" to "वगळले"),
    "clear" to mapOf("en" to "Clear", "hi" to "हटाएँ", "mr" to "साफ करा"),
    "search" to mapOf("en" to "Search name or number", "hi" to "नाम या नंबर खोजें", "mr" to "नाव किंवा क्रमांक शोधा"),
    "disabled" to mapOf("en" to "Disabled", "hi" to "निष्क्रिय", "mr" to "बंद"),
    "enable" to mapOf("en" to "Enable", "hi" to "सक्रिय करें", "mr" to "सुरू करा"),
    "disable" to mapOf("en" to "Disable", "hi" to "निष्क्रिय करें", "mr" to "बंद करा"),
    "siteList" to mapOf("en" to "Pre-documented sites", "hi" to "पूर्व-प्रलेखित स्थल", "mr" to "पूर्व-नोंदित स्थळे"),
    "siteListHelp" to mapOf(
        "en" to "Export the list as Excel, edit it, then import it back. Phones get the new list at their next sync.",
        "hi" to "सूची Excel में निकालें, बदलें, फिर वापस लाएं। फ़ोन अगली सिंक पर नई सूची पाते हैं।",
        "mr" to "यादी Excel मध्ये काढा, बदला, आणि परत आणा. फोनना पुढील सिंकला नवीन यादी मिळते."),
    "exportExcel" to mapOf("en" to "Export Excel", "hi" to "Excel निकालें", "mr" to "Excel काढा"),
    "importExcel" to mapOf("en" to "Import Excel", "hi" to "Excel लाएं", "mr" to "Excel आणा"),
    "imported" to mapOf("en" to "Imported", "hi" to "लाया गया", "mr" to "आणले"),
    "added" to mapOf("en" to "added", "hi" to "जोड़े", "mr" to "जोडली"),
    "updated" to mapOf("en" to "updated", "hi" to "बदले", "mr" to "बदलली"),
    "sitesOnPhone" to mapOf("en" to "sites on this phone", "hi" to "स्थल इस फ़ोन पर", "mr" to "स्थळे या फोनवर"),
    "giveAccess" to mapOf("en" to "Give editing access", "hi" to "संपादन की अनुमति दें", "mr" to "संपादनाची परवानगी द्या"),
    "noPeople" to mapOf("en" to "No one found", "hi" to "कोई नहीं मिला", "mr" to "कोणीही सापडले नाही"),
    "online" to mapOf("en" to "Needs internet", "hi" to "इंटरनेट चाहिए", "mr" to "इंटरनेट लागेल"),
    "registerHelp" to mapOf(
        "en" to "Found a rock carving? Create an account with your mobile number to report it. Only you and the department can see your reports.",
        "hi" to "कोई शिला-चित्र मिला? उसे रिपोर्ट करने के लिए अपने मोबाइल नंबर से खाता बनाएं। आपकी रिपोर्ट केवल आप और विभाग देख सकते हैं।",
        "mr" to "कातळशिल्प सापडले? कळवण्यासाठी मोबाईल क्रमांकाने खाते तयार करा. तुमचे अहवाल फक्त तुम्ही आणि विभाग पाहू शकतात."),
    "createAccount" to mapOf("en" to "Create account", "hi" to "खाता बनाएं", "mr" to "खाते तयार करा"),
    "haveAccount" to mapOf("en" to "I already have an account", "hi" to "मेरा खाता पहले से है", "mr" to "माझे खाते आधीच आहे"),
    "loginHelp" to mapOf(
        "en" to "Sign in with your mobile number and your Portalix PIN (the same PIN as other Acme apps). Needs internet once; then the app works offline.",
        "hi" to "अपने मोबाइल नंबर और Portalix पिन (अन्य Acme ऐप वाला पिन) से साइन इन करें। एक बार इंटरनेट चाहिए; फिर ऐप ऑफ़लाइन चलता है।",
        "mr" to "मोबाईल क्रमांक आणि Portalix पिन (इतर Acme अ‍ॅप्सचा पिन) वापरून साइन इन करा. एकदाच इंटरनेट लागते; नंतर अ‍ॅप ऑफलाइन चालते."),
    "myReports" to mapOf("en" to "My reports", "hi" to "मेरी रिपोर्ट", "mr" to "माझे अहवाल"),
    "speak" to mapOf("en" to "Speak", "hi" to "बोलें", "mr" to "बोला"),
    "camera" to mapOf("en" to "Camera", "hi" to "कैमरा", "mr" to "कॅमेरा"),
    "home" to mapOf("en" to "Reports", "hi" to "रिपोर्ट", "mr" to "अहवाल"),
    "nowEmptyTitle" to mapOf("en" to "Found a carving on a rock?", "hi" to "चट्टान पर नक्काशी मिली?", "mr" to "खडकावर कोरीव शिल्प सापडले?"),
    "nowEmptyHelp" to mapOf(
        "en" to "Speak, type or take photos. AI fills the form for you, even offline.",
        "hi" to "बोलिए, लिखिए या फ़ोटो लीजिए। AI आपके लिए फ़ॉर्म भरता है, ऑफ़लाइन भी।",
        "mr" to "बोला, लिहा किंवा फोटो काढा. AI तुमच्यासाठी फॉर्म भरतो, ऑफलाइनसुद्धा."),
    "continue" to mapOf("en" to "Continue", "hi" to "जारी रखें", "mr" to "पुढे चालू ठेवा"),
    "addNotes" to mapOf("en" to "Add notes", "hi" to "नोट जोड़ें", "mr" to "नोंद जोडा"),
    "needsAttention" to mapOf("en" to "Needs your attention", "hi" to "आपका ध्यान चाहिए", "mr" to "तुमचे लक्ष हवे"),
    "carryOn" to mapOf("en" to "Carry on where you left off", "hi" to "जहाँ छोड़ा था वहीं से जारी रखें", "mr" to "जिथे थांबलात तिथून पुढे"),
    "waitingReview" to mapOf("en" to "Waiting for your review", "hi" to "आपकी समीक्षा की प्रतीक्षा में", "mr" to "तुमच्या पडताळणीच्या प्रतीक्षेत"),
    "onDeviceAi" to mapOf("en" to "On-device AI", "hi" to "फ़ोन पर AI", "mr" to "फोनवरील AI"),
    "sites" to mapOf("en" to "Sites", "hi" to "स्थल", "mr" to "स्थळे"),
    "review" to mapOf("en" to "Review", "hi" to "समीक्षा", "mr" to "पुनरावलोकन"),
    "settings" to mapOf("en" to "Settings", "hi" to "सेटिंग्स", "mr" to "सेटिंग्ज"),
    "sync" to mapOf("en" to "Sync", "hi" to "सिंक", "mr" to "सिंक"),
    "syncNow" to mapOf("en" to "Sync now", "hi" to "अभी सिंक करें", "mr" to "आता सिंक करा"),
    "offline" to mapOf(
        "en" to "Offline: everything is saved on this phone and will sync later.",
        "hi" to "ऑफ़लाइन: सब कुछ इस फ़ोन पर सहेजा गया है और बाद में सिंक होगा।",
        "mr" to "ऑफलाइन: सर्व काही या फोनवर जतन आहे, नंतर सिंक होईल."),
    "waiting" to mapOf("en" to "waiting to sync", "hi" to "सिंक की प्रतीक्षा में", "mr" to "सिंकच्या प्रतीक्षेत"),
    "newReport" to mapOf("en" to "New report", "hi" to "नई रिपोर्ट", "mr" to "नवीन अहवाल"),
    "newSighting" to mapOf("en" to "Report a geoglyph", "hi" to "भू-चित्र की रिपोर्ट करें", "mr" to "कातळशिल्प कळवा"),
    "newSightingHelp" to mapOf(
        "en" to "Quick report: speak, type or photograph what you found.",
        "hi" to "त्वरित रिपोर्ट: जो मिला उसे बोलें, लिखें या फ़ोटो लें।",
        "mr" to "जलद अहवाल: जे सापडले ते बोला, लिहा किंवा फोटो काढा."),
    "newPreform" to mapOf("en" to "New site (pre-form)", "hi" to "नया स्थल (पूर्व-प्रपत्र)", "mr" to "नवीन स्थळ (पूर्व-अर्ज)"),
    "newPreformHelp" to mapOf(
        "en" to "World Heritage Desk: register a site. Its Site and Locality forms are created on submit.",
        "hi" to "विश्व धरोहर डेस्क: स्थल दर्ज करें। जमा करने पर स्थल और इलाका प्रपत्र बनते हैं।",
        "mr" to "जागतिक वारसा कक्ष: स्थळ नोंदवा. सादर केल्यावर स्थळ व परिसर अर्ज तयार होतात."),
    "noReports" to mapOf("en" to "No reports yet. Tap Report a geoglyph to start.", "hi" to "अभी कोई रिपोर्ट नहीं। शुरू करने के लिए भू-चित्र की रिपोर्ट करें दबाएं।", "mr" to "अजून अहवाल नाहीत. सुरू करण्यासाठी कातळशिल्प कळवा दाबा."),
    "noSites" to mapOf("en" to "No sites on this phone yet. Sync to fetch the sites, or start a pre-form.", "hi" to "इस फ़ोन पर अभी कोई स्थल नहीं। स्थल लाने के लिए सिंक करें।", "mr" to "या फोनवर अजून स्थळे नाहीत. स्थळे आणण्यासाठी सिंक करा."),
    "noReview" to mapOf("en" to "Nothing waiting for your review.", "hi" to "आपकी समीक्षा के लिए कुछ नहीं।", "mr" to "तुमच्या पुनरावलोकनासाठी काही नाही."),
    "mandatory" to mapOf("en" to "Mandatory", "hi" to "अनिवार्य", "mr" to "अनिवार्य"),
    "allFields" to mapOf("en" to "All fields", "hi" to "सभी फ़ील्ड", "mr" to "सर्व रकाने"),
    "notStarted" to mapOf("en" to "Not started", "hi" to "शुरू नहीं", "mr" to "सुरू नाही"),
    "inProgress" to mapOf("en" to "In progress", "hi" to "प्रगति पर", "mr" to "प्रगतीत"),
    "complete" to mapOf("en" to "Complete", "hi" to "पूर्ण", "mr" to "पूर्ण"),
    "DRAFT" to mapOf("en" to "Draft", "hi" to "मसौदा", "mr" to "मसुदा"),
    "REVIEW" to mapOf("en" to "With Reviewer", "hi" to "समीक्षक के पास", "mr" to "पुनरावलोककाकडे"),
    "EDITING" to mapOf("en" to "With Editor", "hi" to "संपादक के पास", "mr" to "संपादकाकडे"),
    "APPROVAL" to mapOf("en" to "With Manager", "hi" to "प्रबंधक के पास", "mr" to "व्यवस्थापकाकडे"),
    "APPROVED" to mapOf("en" to "Approved", "hi" to "स्वीकृत", "mr" to "मंजूर"),
    "CONTRIBUTOR" to mapOf("en" to "Contributor", "hi" to "योगदानकर्ता", "mr" to "योगदानकर्ता"),
    "COLLECTOR" to mapOf("en" to "Collector", "hi" to "संग्राहक", "mr" to "संकलक"),
    "REVIEWER" to mapOf("en" to "Reviewer", "hi" to "समीक्षक", "mr" to "पुनरावलोकक"),
    "EDITOR" to mapOf("en" to "Editor", "hi" to "संपादक", "mr" to "संपादक"),
    "MANAGER" to mapOf("en" to "Manager", "hi" to "प्रबंधक", "mr" to "व्यवस्थापक"),
    "DIRECTOR" to mapOf("en" to "Director", "hi" to "निदेशक", "mr" to "संचालक"),
    "notSynced" to mapOf("en" to "Not synced", "hi" to "सिंक नहीं", "mr" to "सिंक नाही"),
    "conflict" to mapOf("en" to "Needs attention", "hi" to "ध्यान दें", "mr" to "लक्ष द्या"),
    "capture" to mapOf("en" to "Capture with AI", "hi" to "AI से भरें", "mr" to "AI ने भरा"),
    "captureHelp" to mapOf(
        "en" to "Record your voice, type notes or take photos. AI turns them into answers that you check.",
        "hi" to "अपनी आवाज़ रिकॉर्ड करें, नोट्स लिखें या फ़ोटो लें। AI उन्हें उत्तरों में बदलता है जिन्हें आप जांचते हैं।",
        "mr" to "आवाज रेकॉर्ड करा, नोंदी लिहा किंवा फोटो काढा. AI त्यांची उत्तरे बनवते, तुम्ही तपासा."),
    "record" to mapOf("en" to "Record", "hi" to "रिकॉर्ड", "mr" to "रेकॉर्ड"),
    "stop" to mapOf("en" to "Stop", "hi" to "रोकें", "mr" to "थांबा"),
    "dictate" to mapOf("en" to "Dictate", "hi" to "बोलकर लिखें", "mr" to "बोलून लिहा"),
    "listening" to mapOf("en" to "Listening…", "hi" to "सुन रहा है…", "mr" to "ऐकत आहे…"),
    "notes" to mapOf("en" to "Notes", "hi" to "नोट्स", "mr" to "नोंदी"),
    "notesHint" to mapOf(
        "en" to "Type what you see: size, number of figures, condition, surroundings…",
        "hi" to "जो दिखे लिखें: आकार, आकृतियों की संख्या, स्थिति, आसपास…",
        "mr" to "जे दिसते ते लिहा: आकार, आकृतींची संख्या, स्थिती, परिसर…"),
    "addNote" to mapOf("en" to "Add note", "hi" to "नोट जोड़ें", "mr" to "नोंद जोडा"),
    "photos" to mapOf("en" to "Photos", "hi" to "फ़ोटो", "mr" to "फोटो"),
    "takePhoto" to mapOf("en" to "Camera", "hi" to "कैमरा", "mr" to "कॅमेरा"),
    "gallery" to mapOf("en" to "Gallery", "hi" to "गैलरी", "mr" to "गॅलरी"),
    "recordings" to mapOf("en" to "Recordings", "hi" to "रिकॉर्डिंग", "mr" to "रेकॉर्डिंग"),
    "fillWithAi" to mapOf("en" to "Fill the form with AI", "hi" to "AI से प्रपत्र भरें", "mr" to "AI ने अर्ज भरा"),
    "thinking" to mapOf("en" to "Reading your notes…", "hi" to "आपके नोट्स पढ़ रहा है…", "mr" to "तुमच्या नोंदी वाचत आहे…"),
    "suggestions" to mapOf("en" to "Suggested answers", "hi" to "सुझाए गए उत्तर", "mr" to "सुचवलेली उत्तरे"),
    "suggestionsHelp" to mapOf(
        "en" to "Tick the answers to put in the form. Nothing is saved until you apply.",
        "hi" to "जिन उत्तरों को प्रपत्र में डालना है उन्हें चुनें।",
        "mr" to "अर्जात भरायची उत्तरे निवडा."),
    "apply" to mapOf("en" to "Apply selected", "hi" to "चुने हुए लागू करें", "mr" to "निवडलेली लागू करा"),
    "replaces" to mapOf("en" to "replaces", "hi" to "बदलेगा", "mr" to "बदलेल"),
    "noSuggestions" to mapOf(
        "en" to "No answers could be found in what was captured. Add more detail and try again.",
        "hi" to "कैप्चर से कोई उत्तर नहीं मिला। और विवरण जोड़ें।",
        "mr" to "नोंदींमधून उत्तरे सापडली नाहीत. अधिक तपशील जोडा."),
    "engine" to mapOf("en" to "Engine", "hi" to "इंजन", "mr" to "इंजिन"),
    "transcript" to mapOf("en" to "What was heard", "hi" to "जो सुना गया", "mr" to "जे ऐकले"),
    "aiFilled" to mapOf("en" to "AI suggested, please check", "hi" to "AI सुझाव, कृपया जांचें", "mr" to "AI सूचना, कृपया तपासा"),
    "previous" to mapOf("en" to "Previous", "hi" to "पिछला", "mr" to "मागील"),
    "next" to mapOf("en" to "Next", "hi" to "अगला", "mr" to "पुढील"),
    "question" to mapOf("en" to "Question", "hi" to "प्रश्न", "mr" to "प्रश्न"),
    "of" to mapOf("en" to "of", "hi" to "में से", "mr" to "पैकी"),
    "oneAtATime" to mapOf("en" to "One question per screen", "hi" to "एक स्क्रीन पर एक प्रश्न", "mr" to "एका स्क्रीनवर एक प्रश्न"),
    "showAll" to mapOf("en" to "All questions", "hi" to "सभी प्रश्न", "mr" to "सर्व प्रश्न"),
    "reviewSubmit" to mapOf("en" to "Review and submit", "hi" to "जांचें और जमा करें", "mr" to "तपासा व सादर करा"),
    "submit" to mapOf("en" to "Submit", "hi" to "जमा करें", "mr" to "सादर करा"),
    "submitConfirm" to mapOf(
        "en" to "After submitting you cannot change this form. It goes to the Reviewer.",
        "hi" to "जमा करने के बाद आप यह प्रपत्र नहीं बदल सकते। यह समीक्षक के पास जाएगा।",
        "mr" to "सादर केल्यावर हा अर्ज बदलता येणार नाही. तो पुनरावलोककाकडे जाईल."),
    "submitPreformConfirm" to mapOf(
        "en" to "Submitting creates the Site form and the Locality forms for this site.",
        "hi" to "जमा करने पर इस स्थल के स्थल और इलाका प्रपत्र बनेंगे।",
        "mr" to "सादर केल्यावर या स्थळाचे स्थळ व परिसर अर्ज तयार होतील."),
    "missing" to mapOf("en" to "Still missing", "hi" to "अभी बाकी", "mr" to "अजून बाकी"),
    "allMandatoryDone" to mapOf("en" to "All mandatory questions are answered.", "hi" to "सभी अनिवार्य प्रश्नों के उत्तर दिए गए।", "mr" to "सर्व अनिवार्य प्रश्नांची उत्तरे दिली."),
    "cancel" to mapOf("en" to "Cancel", "hi" to "रद्द करें", "mr" to "रद्द करा"),
    "checkingBelow" to mapOf("en" to "Checking what is below it…", "hi" to "नीचे क्या है, जांच रहे हैं…", "mr" to "खाली काय आहे ते तपासत आहे…"),
    "photosWord" to mapOf("en" to "photos", "hi" to "फ़ोटो", "mr" to "फोटो"),
    "recordingsWord" to mapOf("en" to "recordings", "hi" to "रिकॉर्डिंग", "mr" to "रेकॉर्डिंग"),
    "formsBelow" to mapOf("en" to "forms below it", "hi" to "इसके नीचे के प्रपत्र", "mr" to "याखालील अर्ज"),
    "deleteWarning" to mapOf(
        "en" to "Their comments and review history go too. This cannot be undone. Phones remove them at their next sync.",
        "hi" to "टिप्पणियाँ और समीक्षा इतिहास भी हटेंगे। यह वापस नहीं होगा।",
        "mr" to "टिप्पण्या आणि तपासणी इतिहासही जाईल. हे परत करता येणार नाही."),
    "understandUndone" to mapOf("en" to "I understand this cannot be undone", "hi" to "मैं समझता हूँ कि यह वापस नहीं होगा", "mr" to "हे परत करता येणार नाही हे मला समजले"),
    "deleteNotOnServer" to mapOf("en" to "This form has not reached the server yet. Sync first, or delete the draft from the form.", "hi" to "यह प्रपत्र अभी सर्वर पर नहीं पहुँचा। पहले सिंक करें।", "mr" to "हा अर्ज अजून सर्व्हरवर पोहोचला नाही. आधी सिंक करा."),
    "deletedN" to mapOf("en" to "Deleted", "hi" to "हटाया गया", "mr" to "हटवले"),
    "searchTree" to mapOf("en" to "Search site, locality, zone or code", "hi" to "स्थल, इलाका, क्षेत्र या कोड खोजें", "mr" to "स्थळ, परिसर, विभाग किंवा कोड शोधा"),
    "noHierarchy" to mapOf("en" to "The Directorate has not set up any sites yet. Sync to fetch them.", "hi" to "निदेशालय ने अभी कोई स्थल नहीं जोड़ा।", "mr" to "संचालनालयाने अजून स्थळे जोडली नाहीत."),
    "zonesByAdmin" to mapOf("en" to "Zones are added by the Admin or the World Heritage Desk. Ask them if the zone you need is missing.", "hi" to "क्षेत्र एडमिन या वर्ल्ड हेरिटेज डेस्क जोड़ते हैं।", "mr" to "विभाग ॲडमिन किंवा वर्ल्ड हेरिटेज डेस्क जोडतात."),
    "whereBelongs" to mapOf("en" to "Where does it belong?", "hi" to "यह कहाँ का है?", "mr" to "हे कुठले आहे?"),
    "locality" to mapOf("en" to "Locality", "hi" to "इलाका", "mr" to "परिसर"),
    "zone" to mapOf("en" to "Zone", "hi" to "क्षेत्र", "mr" to "विभाग"),
    "newZone" to mapOf("en" to "New zone", "hi" to "नया क्षेत्र", "mr" to "नवीन विभाग"),
    "newEntry" to mapOf("en" to "New geoglyph entry", "hi" to "नई भू-चित्र प्रविष्टि", "mr" to "नवीन कातळशिल्प नोंद"),
    "newEntryHelp" to mapOf("en" to "A figure, cluster, panel or story, recorded under its site, locality and zone", "hi" to "स्थल, इलाका और क्षेत्र के अंतर्गत आकृति, समूह, पैनल या कथा", "mr" to "स्थळ, परिसर आणि विभागाखाली आकृती, समूह, पॅनेल किंवा कथा"),
    "whatRecording" to mapOf("en" to "What are you recording?", "hi" to "आप क्या दर्ज कर रहे हैं?", "mr" to "तुम्ही काय नोंदवत आहात?"),
    "startReport" to mapOf("en" to "Start the report", "hi" to "रिपोर्ट शुरू करें", "mr" to "अहवाल सुरू करा"),
    "startEntry" to mapOf("en" to "Start the entry", "hi" to "प्रविष्टि शुरू करें", "mr" to "नोंद सुरू करा"),
    "noLocalities" to mapOf("en" to "This site has no localities yet. Open the site to add one.", "hi" to "इस स्थल में अभी कोई इलाका नहीं।", "mr" to "या स्थळात अजून परिसर नाहीत."),
    "pickSiteFirst" to mapOf("en" to "Pick the site first.", "hi" to "पहले स्थल चुनें।", "mr" to "आधी स्थळ निवडा."),
    "ok" to mapOf("en" to "OK", "hi" to "ठीक है", "mr" to "ठीक"),
    "save" to mapOf("en" to "Save", "hi" to "सहेजें", "mr" to "जतन करा"),
    "saved" to mapOf("en" to "Saved on this phone", "hi" to "इस फ़ोन पर सहेजा गया", "mr" to "या फोनवर जतन"),
    "delete" to mapOf("en" to "Delete", "hi" to "हटाएं", "mr" to "हटवा"),
    "deleteDraft" to mapOf("en" to "Delete this draft?", "hi" to "यह मसौदा हटाएं?", "mr" to "हा मसुदा हटवायचा?"),
    "useGps" to mapOf("en" to "Use GPS", "hi" to "GPS उपयोग करें", "mr" to "GPS वापरा"),
    "gettingGps" to mapOf("en" to "Getting GPS fix…", "hi" to "GPS स्थान ले रहा है…", "mr" to "GPS स्थान घेत आहे…"),
    "gpsFailed" to mapOf("en" to "No GPS fix. Go to open sky or type the coordinates.", "hi" to "GPS नहीं मिला। खुले आसमान में जाएं या निर्देशांक लिखें।", "mr" to "GPS मिळाले नाही. मोकळ्या जागी जा किंवा निर्देशांक लिहा."),
    "placeFromGps" to mapOf(
        "en" to "Place names filled from GPS. Please check.",
        "hi" to "GPS से स्थान के नाम भरे गए। कृपया जाँचें।",
        "mr" to "GPS वरून ठिकाणाची नावे भरली. कृपया तपासा."),
    "placeEstimated" to mapOf(
        "en" to "No network: district and taluka estimated from GPS. Please check.",
        "hi" to "नेटवर्क नहीं: GPS से ज़िला और तालुका का अनुमान। कृपया जाँचें।",
        "mr" to "नेटवर्क नाही: GPS वरून जिल्हा व तालुका अंदाजे भरले. कृपया तपासा."),
    "coordsHint" to mapOf("en" to "e.g. 16.6431, 73.5121 or 16°38'35\"N 73°30'43\"E", "hi" to "उदा. 16.6431, 73.5121", "mr" to "उदा. 16.6431, 73.5121"),
    "select" to mapOf("en" to "Select…", "hi" to "चुनें…", "mr" to "निवडा…"),
    "addRow" to mapOf("en" to "Add", "hi" to "जोड़ें", "mr" to "जोडा"),
    "distanceFrom" to mapOf("en" to "Distance from", "hi" to "दूरी", "mr" to "अंतर"),
    "readOnly" to mapOf("en" to "You can view this form but not change it.", "hi" to "आप यह प्रपत्र देख सकते हैं पर बदल नहीं सकते।", "mr" to "तुम्ही हा अर्ज पाहू शकता पण बदलू शकत नाही."),
    "lockedSubmitted" to mapOf("en" to "Submitted. Only the access route can still be added.", "hi" to "जमा हो गया। केवल पहुंच मार्ग जोड़ा जा सकता है।", "mr" to "सादर झाला. फक्त पोहोच मार्ग जोडता येईल."),
    "noAccess" to mapOf("en" to "This form is being filled by someone else.", "hi" to "यह प्रपत्र कोई और भर रहा है।", "mr" to "हा अर्ज दुसरे कोणी भरत आहे."),
    "claim" to mapOf("en" to "Start filling this form", "hi" to "यह प्रपत्र भरना शुरू करें", "mr" to "हा अर्ज भरायला सुरू करा"),
    "add" to mapOf("en" to "Add", "hi" to "जोड़ें", "mr" to "जोडा"),
    "addLocality" to mapOf("en" to "Add locality", "hi" to "इलाका जोड़ें", "mr" to "परिसर जोडा"),
    "addZone" to mapOf("en" to "Add zone", "hi" to "क्षेत्र जोड़ें", "mr" to "झोन जोडा"),
    "addEntry" to mapOf("en" to "Add entry", "hi" to "प्रविष्टि जोड़ें", "mr" to "नोंद जोडा"),
    "addEthno" to mapOf("en" to "Add cultural practices form", "hi" to "सांस्कृतिक प्रथाएं प्रपत्र जोड़ें", "mr" to "सांस्कृतिक प्रथा अर्ज जोडा"),
    "entryType" to mapOf("en" to "Type of entry", "hi" to "प्रविष्टि का प्रकार", "mr" to "नोंदीचा प्रकार"),
    "comments" to mapOf("en" to "Comments", "hi" to "टिप्पणियां", "mr" to "टिप्पण्या"),
    "comment" to mapOf("en" to "Comment", "hi" to "टिप्पणी", "mr" to "टिप्पणी"),
    "forward" to mapOf("en" to "Forward", "hi" to "आगे भेजें", "mr" to "पुढे पाठवा"),
    "approve" to mapOf("en" to "Approve", "hi" to "स्वीकृत करें", "mr" to "मंजूर करा"),
    "sendBack" to mapOf("en" to "Send back", "hi" to "वापस भेजें", "mr" to "परत पाठवा"),
    "sendBackTo" to mapOf("en" to "Send back to", "hi" to "वापस भेजें", "mr" to "परत पाठवा"),
    "reason" to mapOf("en" to "Reason", "hi" to "कारण", "mr" to "कारण"),
    "grantEdit" to mapOf("en" to "Give editing access", "hi" to "संपादन अनुमति दें", "mr" to "संपादन परवानगी द्या"),
    "sentBackNote" to mapOf("en" to "Sent back", "hi" to "वापस भेजा गया", "mr" to "परत पाठवले"),
    "lastSync" to mapOf("en" to "Last synced", "hi" to "अंतिम सिंक", "mr" to "शेवटचे सिंक"),
    "never" to mapOf("en" to "never", "hi" to "कभी नहीं", "mr" to "कधीच नाही"),
    "pendingForms" to mapOf("en" to "Forms to send", "hi" to "भेजने हेतु प्रपत्र", "mr" to "पाठवायचे अर्ज"),
    "pendingMedia" to mapOf("en" to "Photos and recordings to send", "hi" to "भेजने हेतु फ़ोटो/रिकॉर्डिंग", "mr" to "पाठवायचे फोटो/रेकॉर्डिंग"),
    "pendingActions" to mapOf("en" to "Review steps to send", "hi" to "भेजने हेतु समीक्षा चरण", "mr" to "पाठवायच्या पुनरावलोकन पायऱ्या"),
    "conflicts" to mapOf("en" to "Needs attention", "hi" to "ध्यान दें", "mr" to "लक्ष द्या"),
    "discardMine" to mapOf("en" to "Discard my copy", "hi" to "मेरी प्रति हटाएं", "mr" to "माझी प्रत टाका"),
    "language" to mapOf("en" to "Language", "hi" to "भाषा", "mr" to "भाषा"),
    "account" to mapOf("en" to "Account", "hi" to "खाता", "mr" to "खाते"),
    "aiSettings" to mapOf("en" to "AI assistance", "hi" to "AI सहायता", "mr" to "AI सहाय्य"),
    "aiMode" to mapOf("en" to "Which AI to use", "hi" to "कौन सा AI", "mr" to "कोणते AI"),
    "aiAuto" to mapOf("en" to "Automatic (on-device first, then cloud, then offline rules)", "hi" to "स्वचालित", "mr" to "स्वयंचलित"),
    "aiDevice" to mapOf("en" to "On-device model only (no data leaves the phone)", "hi" to "केवल फ़ोन पर मॉडल", "mr" to "फक्त फोनवरील मॉडेल"),
    "aiCloud" to mapOf("en" to "Cloud AI only (needs internet)", "hi" to "केवल क्लाउड AI", "mr" to "फक्त क्लाउड AI"),
    "aiRules" to mapOf("en" to "Offline rules only (no AI model)", "hi" to "केवल ऑफ़लाइन नियम", "mr" to "फक्त ऑफलाइन नियम"),
    "models" to mapOf("en" to "On-device models", "hi" to "फ़ोन पर मॉडल", "mr" to "फोनवरील मॉडेल"),
    "download" to mapOf("en" to "Download", "hi" to "डाउनलोड", "mr" to "डाउनलोड"),
    "importFile" to mapOf("en" to "Import file", "hi" to "फ़ाइल आयात", "mr" to "फाइल आयात"),
    "installed" to mapOf("en" to "Installed", "hi" to "स्थापित", "mr" to "स्थापित"),
    "use" to mapOf("en" to "Use", "hi" to "उपयोग करें", "mr" to "वापरा"),
    "inUse" to mapOf("en" to "In use", "hi" to "उपयोग में", "mr" to "वापरात"),
    "ram" to mapOf("en" to "This phone has", "hi" to "इस फ़ोन में", "mr" to "या फोनमध्ये"),
    "tooSmall" to mapOf("en" to "Not enough memory on this phone for this model", "hi" to "इस मॉडल के लिए फ़ोन में पर्याप्त मेमोरी नहीं", "mr" to "या मॉडेलसाठी फोनमध्ये पुरेशी मेमरी नाही"),
    "wifiNote" to mapOf("en" to "Download on Wi-Fi before going to the field.", "hi" to "क्षेत्र में जाने से पहले वाई-फ़ाई पर डाउनलोड करें।", "mr" to "क्षेत्रात जाण्यापूर्वी वाय-फायवर डाउनलोड करा."),
    "unsyncedSignOut" to mapOf("en" to "Some changes are not synced yet. Signing out keeps them on this phone; sign in again to send them.", "hi" to "कुछ बदलाव अभी सिंक नहीं हुए।", "mr" to "काही बदल अजून सिंक झाले नाहीत."),
    "version" to mapOf("en" to "Version", "hi" to "संस्करण", "mr" to "आवृत्ती"),
    "site" to mapOf("en" to "Site", "hi" to "स्थल", "mr" to "स्थळ"),
    "code" to mapOf("en" to "Form code", "hi" to "प्रपत्र कोड", "mr" to "अर्ज कोड"),
    "provisional" to mapOf("en" to "provisional until synced", "hi" to "सिंक तक अस्थायी", "mr" to "सिंकपर्यंत तात्पुरता"),
    "open" to mapOf("en" to "Open", "hi" to "खोलें", "mr" to "उघडा"),
    "back" to mapOf("en" to "Back", "hi" to "वापस", "mr" to "मागे"),
    "error" to mapOf("en" to "Something went wrong", "hi" to "कुछ गलत हुआ", "mr" to "काहीतरी चुकले")
)

/**
 * Reading LocalLang.current here subscribes the calling composable, so its text changes when the
 * provided language changes. Only composable code can call this; code outside the UI must call tr
 * with an explicit language. Keys are case-sensitive: status and role codes such as "DRAFT" and
 * "EDITOR" are stored in upper case, so t("draft") returns the string "draft" itself. Under "mr",
 * t("save") returns the Marathi entry for that key. Under "en", t("noSuchKey") returns
 * "noSuchKey".
 */
@Composable
fun t(key: String) = tr(LocalLang.current, key)

/**
 * Turns role codes into one line of readable role names joined by a comma and a space. The order
 * of the input list is kept, and duplicates are not removed. Under "en", the list ["CONTRIBUTOR",
 * "EDITOR"] gives "Contributor, Editor". An empty list gives an empty string, and an unknown code
 * appears as written.
 */
@Composable
fun tRoles(roles: List<String>): String {
    // The language is read once, outside the lambda, so the lambda captures a plain value. Reading
    // it here also makes this composable recompose when the language changes.
    val lang = LocalLang.current
    // remember(lang) keeps the same transform lambda across recompositions and builds a new one,
    // capturing the new code, only when lang changes. Without lang as the key, the first lambda
    // would be kept and would go on translating into the old language after a switch. joinToString
    // calls the transform once per role, and each call goes through tr, so the English and raw-key
    // fallbacks apply to each role on its own.
    return roles.joinToString(", ", transform = remember(lang) { { role: String -> tr(lang, role) } })
}

/** Text for [key] in [lang], else in English, else the key itself. */
fun tr(
    lang: String,
    key: String,
) = STRINGS[key]?.let { it[lang] ?: it["en"] } ?: key

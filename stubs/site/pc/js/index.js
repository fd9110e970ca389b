var utils = {
    data: {
        request: { gongmin: "json/gongmin", qianhang: "json/qianhang" },
        userInfo: { openid: "stub-openid", avatarUrl: "avatar.png", nickName: "stub" }
    },
    doSubmit: function (api, params, callback) {
        fetch(api + "?" + new URLSearchParams(params)).then(function (r) { return r.json(); }).then(callback);
    }
};
utils.doSubmit("json/pool.json", {}, function (res) {
    let keys = Object.keys(res.data);
    document.title = "³é¿¨¼ÇÂ¼" + keys.length;
});

/*
 * Exposes two HTTP endpoints for a mock backend: one writes the push switch held in PushConfig,
 * and the other answers a fence query with fixed JSON. The controller keeps no state of its own,
 * because everything it changes lives in the PushConfig bean.
 */
package com.solvivan.wsmock

import com.alibaba.fastjson2.JSON
import com.solvivan.wsmock.bean.DrFenceBean
import com.solvivan.wsmock.bean.NaviMockBean
import com.solvivan.wsmock.bean.ReqFence
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * 推送配置接口
 */
@RestController
class PushConfigController(
    private val pushConfig: PushConfig,
) {
    /**
     * 开始或停止数据推送
     */
    @GetMapping("mock/startnavi")
    fun setPushStatus(@RequestParam("start") start: Int): NaviMockBean {
        // Any integer is stored as given, but the message treats only 1 as enabled, so start=2 is
        // reported as disabled while the switch holds 2.
        pushConfig.pushStart.set(start)
        return NaviMockBean().apply {
            code = 200
            msg = if (start == 1) "推送开关已启用" else "推送开关已禁用"
        }
    }


    /**
     * 围栏列表接口（返回固定的模拟数据）
     */
    @PostMapping("grid/findDrFence/list")
    fun findDrFence(@RequestBody reqFence: ReqFence): DrFenceBean {
        // The request body is never read; every call parses this same string into a new
        // DrFenceBean with fastjson2.
        val data = """{"code":"200","msg":"访问成功","data":[{"id":"1950831908083998722","name":"dbaweilan","geom":[[[116.50231138432454,39.81011434693128],[116.50388119486416,39.80812411197068],[116.50172821496639,39.80705948884013],[116.50123998015493,39.808459773403555],[116.50067037287491,39.80938877575314],[116.50231138432454,39.81011434693128]]],"fenceChildList":[{"drFenceId":"1950831908083998722","smMapServiceId":"6","name":"dba_yizhuang","url":"https://172.29.128.52/browsemap/wms?service=WMS&version=1.1.0&request=GetMap&layers=dba:dba_yizhuang","modelManagerId":null,"type":"wms"},{"drFenceId":"1950831908083998722","smMapServiceId":null,"name":"yz_3dtiles","url":"https://gis.example:13443/gis_data/3dtiles/roadequip/FieldFacility/tileset.json","modelManagerId":"1950744468250021890","type":"3DTiles"}]}]}"""
        return JSON.parseObject(data, DrFenceBean::class.java)
    }
}

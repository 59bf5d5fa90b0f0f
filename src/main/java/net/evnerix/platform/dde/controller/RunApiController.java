/*
 * Maps all four HTTP verbs on /dde/run/{optApiId} to the inherited returnObject, so a published
 * API can be called with GET, POST, PUT or DELETE. The handlers differ only in the one-letter
 * method code they pass (G, P, U or D), and all pass "N" and null in the other two slots. They
 * return void and carry no @WrapUpResponseBody, so the response is left to returnObject and the
 * servlet response it receives.
 */
package net.evnerix.platform.dde.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dde/run")
@Tag(name = "Http触发任务响应", description = "Http触发任务响应")
public class RunApiController extends DoApiController {


    /**
     * All four handlers share this path, and the HTTP verb alone decides which one runs.
     */
    @GetMapping("/{optApiId}")
    @Operation(summary = "发布：立即执行任务GET")
    public void runGetTaskExchange(
            @PathVariable String optApiId,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The method letter is the only argument that changes from handler to handler; the request
        // and response are passed through unchanged.
        returnObject(optApiId, "N", "G", null, request, response);
    }

    @PostMapping("/{optApiId}")
    @Operation(summary = "发布：立即执行任务POST")
    public void runPostTaskExchange(
            @PathVariable String optApiId,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        returnObject(optApiId, "N", "P", null, request, response);
    }

    @PutMapping("/{optApiId}")
    @Operation(summary = "发布：立即执行任务PUT")
    public void runPutTaskExchange(
            @PathVariable String optApiId,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        returnObject(optApiId, "N", "U", null, request, response);
    }

    @DeleteMapping("/{optApiId}")
    @Operation(summary = "发布：立即执行任务DELETE")
    public void runDelTaskExchange(
            @PathVariable String optApiId,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        returnObject(optApiId, "N", "D", null, request, response);
    }
}

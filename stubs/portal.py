#!/usr/bin/env python3
"""Stand-in for the two servers that the app calls and that can't be had here: the partner portal's widget API
and its login service. Every answer is computed from riders.json beside this file. Standard library only.

    python3 stubs/portal.py PORT
    GET  /widget?id=ID      the widget's figures for that rider, at the time of the request
    POST /login             form fields id and pw: {"result":"ok"} or {"result":"fail","msg":...}
"""
import datetime
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "riders.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def in_slot(hour, slot):
    start, end = slot["start"], slot["end"]
    return start <= hour < end if start < end else hour >= start or hour < end


def done(calls):
    return sum(1 for call in calls if call["result"] == "done")


def rate(calls):
    return "%.1f" % (100.0 * done(calls) / len(calls)) if calls else "100.0"


def figures(rider_id, hour):
    """Today is day 0 of the data, the last 7 days are days -6 to 0; rejected and cancelled calls both count
    against the rate. totalCalls and activeRiders are the portal's: all riders' calls today, riders on the road."""
    rider = next((r for r in DATA["riders"] if r["id"] == rider_id), {"calls": []})
    calls = [dict(day=day, hour=int(time[:2]), result=result) for day, time, result in rider["calls"]]
    today = [c for c in calls if c["day"] == 0]
    week = [c for c in calls if -7 < c["day"] <= 0]
    slots = DATA["slots"]
    peaks = {"current_slot": next((name for name, slot in slots.items() if in_slot(hour, slot)), "")}
    for name, slot in slots.items():
        count, target = done(c for c in today if in_slot(c["hour"], slot)), slot["target"]
        peaks[name] = {"done": count, "target": target, "success": target > 0 and count >= target,
                       "pct": min(100, count * 100 // target) if target else 0}
    return {
        "totalCalls": sum(1 for r in DATA["riders"] for call in r["calls"] if call[0] == 0),
        "todayDone": done(today), "todayCancel": len(today) - done(today), "todayRate": rate(today),
        "weekDone": done(week), "weekCancel": len(week) - done(week), "weekRate": rate(week),
        "activeRiders": sum(1 for r in DATA["riders"] if r["onRoad"]),
        "peaks": peaks,
    }


def login(rider_id, password):
    if any(r["id"] == rider_id and r["pw"] == password for r in DATA["riders"]):
        return {"result": "ok"}
    return {"result": "fail", "msg": "ID 또는 비밀번호가 맞지 않습니다"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/widget":
            return self.answer(404, {"error": "not found"})
        rider_id = parse_qs(url.query).get("id", [""])[0]
        self.answer(200, figures(rider_id, datetime.datetime.now().hour))

    def do_POST(self):
        if self.path != "/login":
            return self.answer(404, {"error": "not found"})
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        self.answer(200, login(form.get("id", [""])[0], form.get("pw", [""])[0]))


if __name__ == "__main__":
    port = int(sys.argv[1])
    print("portal stand-in on http://127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()

#!/usr/bin/env python3
"""STAND-IN, not part of Jarvis: a small local replacement for the two cloud services Jarvis talks to.

- POST {base}/chat/completions: an OpenAI-style chat endpoint. It is no language model: it reads the
  prompt that JarvisSystemPrompt renders (USER REQUEST, ACTIONS SO FAR, SCREEN ELEMENTS) and computes
  the agent's JSON decision by plain rules: "open X" -> launch_app X; "tap/click/press Y" -> click the
  listed element whose label matches Y once it is on screen (it waits twice for it); "type T" ->
  input_text T into the (edit) element; "send" -> click the element labelled Send; every step done
  -> complete; a step that failed, or anything else -> failed.
- POST {base}/audio/speech: a WAV of the input text, spoken by Debian's espeak-ng.
- POST {base}/audio/transcriptions: {"text": ...} from Debian's pocketsphinx on the uploaded WAV.
Requests without an Authorization header get 401. Usage: python3 jarvis_stub_server.py PORT
"""
import json
import os
import re
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ELEMENT = re.compile(r'^\[(\d+)\] (\S+) "(.*)"(?: \(([a-z,]+)\))?$')
ACTION = re.compile(r'^- (\S+) (.*) -> (OK|FAIL\((.*)\))$')
MODEL = "/usr/share/pocketsphinx/model/en-us"


def parse_prompt(text):
    request = re.search(r"^USER REQUEST: (.*)$", text, re.M).group(1).strip()
    actions = [m.groups() for m in map(ACTION.match, text.splitlines()) if m]
    elements = []
    for line in text.splitlines():
        m = ELEMENT.match(line.strip())
        if m:
            elements.append({"index": int(m.group(1)), "type": m.group(2), "label": m.group(3),
                             "flags": (m.group(4) or "").split(",")})
    return request, actions, elements


def steps(request):
    """The request split into clauses, each an (action, argument) pair."""
    out = []
    for clause in re.split(r",|\band then\b|\bthen\b|\band\b", request, flags=re.I):
        c = clause.strip().rstrip(".!").strip()
        if not c:
            continue
        m = re.match(r"(?:please )?(open|launch|start)\s+(.+)", c, re.I)
        if m:
            out.append(("launch_app", re.sub(r"\s+app$", "", m.group(2).strip(), flags=re.I)))
            continue
        m = re.match(r"(?:please )?(?:tap|click|press)(?: on)?\s+(?:the\s+)?(.+?)(?:\s+button)?$", c, re.I)
        if m:
            out.append(("click", m.group(1).strip()))
            continue
        m = re.match(r"(?:please )?(?:type|write|enter)\s+(.+?)(?:\s+(?:in|into)\s+.+)?$", c, re.I)
        if m:
            out.append(("input_text", m.group(1).strip().strip("'\"")))
            continue
        if re.match(r"(?:please )?send(?: it| the message)?$", c, re.I):
            out.append(("click", "Send"))
            continue
        out.append((None, c))
    return out


def find(elements, label, edit=False):
    want = label.lower()
    pool = [e for e in elements if "edit" in e["flags"]] if edit else elements
    for test in (lambda e: e["label"].lower() == want, lambda e: want in e["label"].lower()):
        for e in pool:
            if test(e):
                return e
    return None


def decide(prompt):
    request, actions, elements = parse_prompt(prompt)
    finished = [a for a in actions if a[2] == "OK"]
    waits = next((i for i, a in enumerate(reversed(actions)) if a[0] != "wait"), len(actions))
    for kind, arg in steps(request):
        if kind is None:
            return {"status": "failed", "say": "I can't do that yet.", "reason": f"No rule for '{arg}'.", "action": None}
        key = arg if kind != "input_text" else None
        same = lambda a: a[0] == kind and (key is None or a[1].lower() == key.lower())
        hit = next((a for a in finished if same(a)), None)
        if hit:
            finished.remove(hit)
            continue
        if actions and same(actions[-1]) and actions[-1][2] != "OK":
            return {"status": "failed", "say": "That didn't work.", "reason": f"{kind} {arg}: {actions[-1][3]}", "action": None}
        if kind == "launch_app":
            return {"thought": f"Open {arg}.", "status": "continue", "action": {"type": "launch_app", "app_name": arg}}
        if kind == "click":
            e = find(elements, arg)
            if e is None and waits < 2:
                return {"thought": f"Wait for {arg} to show.", "status": "continue", "action": {"type": "wait", "ms": 800}}
            if e is None:
                return {"status": "failed", "say": f"I can't see {arg} on the screen.",
                        "reason": f"No element labelled '{arg}'.", "action": None}
            return {"thought": f"Tap {e['label']}.", "status": "continue",
                    "action": {"type": "click", "target": {"index": e["index"], "text": arg}}}
        if kind == "input_text":
            e = next((x for x in elements if "edit" in x["flags"]), None)
            if e is None:
                return {"status": "failed", "say": "I can't find a text field.", "reason": "No editable element.",
                        "action": None}
            return {"thought": "Type the text.", "status": "continue",
                    "action": {"type": "input_text", "text": arg, "target": {"index": e["index"]}}}
    return {"status": "complete", "say": "Done.", "action": None}


def speak_wav(text):
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        subprocess.run(["espeak-ng", "-w", f.name, text], check=True)
        return open(f.name, "rb").read()


def transcribe(wav):
    with tempfile.TemporaryDirectory() as d:
        src, dst = os.path.join(d, "in.wav"), os.path.join(d, "16k.wav")
        open(src, "wb").write(wav)
        subprocess.run(["sox", src, "-r", "16000", "-c", "1", "-b", "16", dst], check=True)
        out = subprocess.run(["pocketsphinx_continuous", "-infile", dst, "-hmm", f"{MODEL}/en-us",
                              "-lm", f"{MODEL}/en-us.lm.bin", "-dict", f"{MODEL}/cmudict-en-us.dict",
                              "-logfn", "/dev/null"], capture_output=True, text=True)
        return " ".join(out.stdout.split())


def multipart_file(body, content_type):
    boundary = content_type.split("boundary=")[1].strip('"').encode()
    for part in body.split(b"--" + boundary):
        head, _, data = part.partition(b"\r\n\r\n")
        if b'name="file"' in head:
            return data.rstrip(b"\r\n-")
    return b""


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.headers.get("Authorization"):
            return self.reply(401, "application/json", b'{"error":"missing Authorization"}')
        if self.path.endswith("/chat/completions"):
            messages = json.loads(body)["messages"]
            decision = decide(next(m["content"] for m in reversed(messages) if m["role"] == "user"))
            reply = {"choices": [{"message": {"role": "assistant", "content": json.dumps(decision)},
                                  "finish_reason": "stop"}]}
            return self.reply(200, "application/json", json.dumps(reply).encode())
        if self.path.endswith("/audio/speech"):
            return self.reply(200, "audio/wav", speak_wav(json.loads(body)["input"]))
        if self.path.endswith("/audio/transcriptions"):
            text = transcribe(multipart_file(body, self.headers["Content-Type"]))
            return self.reply(200, "application/json", json.dumps({"text": text}).encode())
        self.reply(404, "application/json", b'{"error":"not found"}')

    def reply(self, code, content_type, data):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
